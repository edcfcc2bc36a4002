#version 100
#extension GL_OES_EGL_image_external : require
// Equirectangular (and fisheye, whose mapping is in the sphere's coordinates) movie.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

uniform samplerExternalOES color; // the movie
uniform sampler2D thumbColor;     // the thumbnail
uniform int showThumb;            // 1: show the thumbnail instead of the movie

varying vec2 vTexCoord;

void main() {
    if (showThumb == 1) {
        gl_FragColor = texture2D(thumbColor, vTexCoord);
    } else {
        gl_FragColor = texture2D(color, vTexCoord);
    }
}
