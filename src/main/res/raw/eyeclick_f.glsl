#version 100
// Icons, panels, the aim mark and the progress bar: a plain texture.
precision mediump float;

uniform sampler2D color;
uniform float alpha; // below 0 the texture's own alpha is kept, otherwise it is scaled by alpha

varying vec2 vTexCoord;

void main() {
    vec4 c = texture2D(color, vTexCoord);
    if (alpha >= 0.0) {
        c.a = c.a * alpha;
    }
    gl_FragColor = c;
}
