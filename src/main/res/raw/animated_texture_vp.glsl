uniform mat4 modelViewProjectionMatrix;
uniform float textureOffset;
attribute vec4 position;
attribute vec2 texture0;
varying vec2 uv;
void main() {
	uv = vec2(texture0.x, texture0.y + textureOffset);
	gl_Position = modelViewProjectionMatrix * position;
}
