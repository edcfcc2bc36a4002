#version 100
#extension GL_OES_EGL_image_external : require
// Side-by-side stereo movie: each eye's half of the frame spans the front 180 degrees, so the
// vertex shader only shifts the coordinate by a quarter; outside this eye's half is black.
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
    if (vTexCoord.x < vEyeArea.x || vTexCoord.x > vEyeArea.z) {
        gl_FragColor = vec4(0.0, 0.0, 0.0, 1.0);
        return;
    }
    if (showThumb == 1) {
        gl_FragColor = texture2D(thumbColor, vTexCoord);
    } else {
        gl_FragColor = texture2D(color, vTexCoord);
    }
}
