#version 100
#extension GL_OES_EGL_image_external : require
// Top-bottom stereo movie: the vertex shader has put the coordinate in this eye's half (left eye
// on top); it is kept inside that half so the other eye's picture never shows.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

uniform samplerExternalOES color;
uniform sampler2D thumbColor;
uniform int showThumb;

varying vec2 vTexCoord;
varying vec4 vEyeArea;

void main() {
    vec2 uv = clamp(vTexCoord, vEyeArea.xy, vEyeArea.zw);
    if (showThumb == 1) {
        gl_FragColor = texture2D(thumbColor, uv);
    } else {
        gl_FragColor = texture2D(color, uv);
    }
}
