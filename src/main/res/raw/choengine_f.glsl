#version 100
// Panorama engine frames (GLShaderHelperPCE): YUV planes instead of a movie texture.
// renderType 1 is NV12 (u_Ytexture, u_UVtexture: U then V in one LUMINANCE_ALPHA plane),
// 2 is I420 (u_Ytexture, u_Utexture, u_Vtexture: LUMINANCE planes). The *High* planes hold a
// high-resolution patch of the same panorama: v_vLeftTopArea to v_vRightBottomArea is where it
// lies in the frame and vValidTexArea how much of the patch texture is picture. The v_vLoop*
// set is the part of the patch that runs past the right edge and comes in again at the left.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
// Mono panorama.
uniform sampler2D u_Ytexture;
uniform sampler2D u_UVtexture;
uniform sampler2D u_Utexture;
uniform sampler2D u_Vtexture;
uniform sampler2D u_YHighTex;
uniform sampler2D u_UVHighTex;
uniform sampler2D u_UHighTex;
uniform sampler2D u_VHighTex;
uniform sampler2D thumbColor;
uniform int showThumb;
uniform int renderType;

uniform vec2 vValidTexArea;
uniform vec2 v_vLeftTopArea;
uniform vec2 v_vRightBottomArea;
uniform vec2 vLoopValidTexArea;
uniform vec2 v_vLoopLeftTopArea;
uniform vec2 v_vLoopRightBottomArea;

varying vec2 vTexCoord;
varying vec4 vEyeArea;

// BT.601 video range YUV to RGB.
vec4 toRgb(float y, float u, float v) {
    y = 1.1643 * (y - 0.0625);
    u = u - 0.5;
    v = v - 0.5;
    return vec4(y + 1.5958 * v, y - 0.39173 * u - 0.8129 * v, y + 2.017 * u, 1.0);
}

vec4 yuvAt(sampler2D yTex, sampler2D uvTex, sampler2D uTex, sampler2D vTex, vec2 tc) {
    float y = texture2D(yTex, tc).r;
    if (renderType == 1) {
        vec4 uv = texture2D(uvTex, tc);
        return toRgb(y, uv.r, uv.a);
    }
    return toRgb(y, texture2D(uTex, tc).r, texture2D(vTex, tc).r);
}

// Where tc falls in the patch texture, or -1 when it lies outside the patch.
vec2 inPatch(vec2 tc, vec2 leftTop, vec2 rightBottom, vec2 valid) {
    if (valid.x <= 0.0 || valid.y <= 0.0
            || tc.x < leftTop.x || tc.y < leftTop.y
            || tc.x > rightBottom.x || tc.y > rightBottom.y) {
        return vec2(-1.0, -1.0);
    }
    return (tc - leftTop) / (rightBottom - leftTop) * valid;
}

vec4 frameAt(vec2 tc) {
    vec2 hc = inPatch(tc, v_vLeftTopArea, v_vRightBottomArea, vValidTexArea);
    if (hc.x < 0.0) {
        hc = inPatch(tc, v_vLoopLeftTopArea, v_vLoopRightBottomArea, vLoopValidTexArea);
    }
    if (hc.x >= 0.0) {
        return yuvAt(u_YHighTex, u_UVHighTex, u_UHighTex, u_VHighTex, hc);
    }
    return yuvAt(u_Ytexture, u_UVtexture, u_Utexture, u_Vtexture, tc);
}

void main() {
    vec2 tc = vTexCoord;
    if (showThumb == 1) {
        gl_FragColor = texture2D(thumbColor, tc);
    } else {
        gl_FragColor = frameAt(tc);
    }
}
