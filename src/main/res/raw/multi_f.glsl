#version 100
#extension GL_OES_EGL_image_external : require
// Multi view: the frame holds four feeds in a 2x2 grid (1 top left, 2 top right, 3 bottom left,
// 4 bottom right); ident picks the feed drawn on this model.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

uniform samplerExternalOES color;
uniform int ident;

varying vec2 vTexCoord;

void main() {
    vec2 offset = vec2(0.0, 0.0);
    if (ident == 2) {
        offset = vec2(0.5, 0.0);
    } else if (ident == 3) {
        offset = vec2(0.0, 0.5);
    } else if (ident == 4) {
        offset = vec2(0.5, 0.5);
    }
    gl_FragColor = texture2D(color, vTexCoord * 0.5 + offset);
}
