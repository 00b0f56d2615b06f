// Stand-in for jPCT-AE's GLSLShader (no registry serves jPCT-AE): nothing is compiled; the uniforms set are kept.
package com.threed.jpct;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GLSLShader {
    private final Map<String, Float> uniforms = new ConcurrentHashMap<>();

    public GLSLShader(String vertexSource, String fragmentSource) {
    }

    public void setUniform(String name, float value) {
        uniforms.put(name, value);
    }

    /** The value last set for the uniform, or null if it was never set. */
    public Float getUniform(String name) {
        return uniforms.get(name);
    }
}
