#version 100
#extension GL_OES_EGL_image_external : require
// 180-degree movie: the frame covers the front half of the sphere (u 0.25 to 0.75, centred
// ahead of the camera); the back half is black.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

uniform samplerExternalOES color;
uniform sampler2D thumbColor;
uniform int showThumb;

varying vec2 vTexCoord;

void main() {
    if (vTexCoord.x < 0.25 || vTexCoord.x > 0.75) {
        gl_FragColor = vec4(0.0, 0.0, 0.0, 1.0);
        return;
    }
    vec2 uv = vec2((vTexCoord.x - 0.25) * 2.0, vTexCoord.y);
    if (showThumb == 1) {
        gl_FragColor = texture2D(thumbColor, uv);
    } else {
        gl_FragColor = texture2D(color, uv);
    }
}
