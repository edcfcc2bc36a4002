#version 100
// Vertex shader shared by every program (GLShaderHelperNormal, Multi, Rect, PCE).
// The texture coordinate leaves here ready to sample: flipped when i_invertTexture is 1, then,
// for stereo movies, moved into the half of the frame that belongs to the eye being drawn.
// The stereo matrices are uploaded row by row, so they multiply the coordinate from the left.

attribute vec4 position;
attribute vec2 textureCoord;

uniform mat4 vpMatrix;
uniform mat4 wMatrix;
uniform mat4 leftTopBottom;
uniform mat4 rightTopBottom;
uniform mat4 leftSideBySide;
uniform mat4 rightSideBySide;
uniform int eye;             // 1: left eye (or mono), 2: right eye
uniform int f_force1gan;     // 1: both eyes see the left image
uniform int movieFormat;     // 2: top-bottom stereo, 3: side-by-side stereo, others mono
uniform int i_invertTexture; // 1: flip the coordinate vertically

varying vec2 vTexCoord;
varying vec4 vEyeArea;       // this eye's part of the frame: min x, min y, max x, max y

void main() {
    gl_Position = vpMatrix * wMatrix * position;

    vec2 uv = textureCoord;
    if (i_invertTexture == 1) {
        uv.y = 1.0 - uv.y;
    }

    bool right = (eye == 2 && f_force1gan != 1);
    vEyeArea = vec4(0.0, 0.0, 1.0, 1.0);
    if (movieFormat == 2) {
        uv = (vec4(uv, 0.0, 1.0) * (right ? rightTopBottom : leftTopBottom)).xy;
        vEyeArea = right ? vec4(0.0, 0.5, 1.0, 1.0) : vec4(0.0, 0.0, 1.0, 0.5);
    } else if (movieFormat == 3) {
        uv = (vec4(uv, 0.0, 1.0) * (right ? rightSideBySide : leftSideBySide)).xy;
        vEyeArea = right ? vec4(0.5, 0.0, 1.0, 1.0) : vec4(0.0, 0.0, 0.5, 1.0);
    }
    vTexCoord = uv;
}
