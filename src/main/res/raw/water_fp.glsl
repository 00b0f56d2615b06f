precision mediump float;
uniform sampler2D textureUnit0;
uniform float time;
uniform float intensity;
varying vec2 uv;
void main() {
	vec2 ripple = vec2(sin(uv.y * 40.0 + time * 1.0472), cos(uv.x * 40.0 + time * 1.0472));
	gl_FragColor = texture2D(textureUnit0, uv + ripple * (0.004 + 0.01 * intensity));
}
