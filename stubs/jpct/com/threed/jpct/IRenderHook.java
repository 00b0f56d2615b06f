// Stand-in for jPCT-AE's IRenderHook (no registry serves jPCT-AE): called by World.renderScene around an object.
package com.threed.jpct;

public interface IRenderHook {
    void beforeRendering(int id);

    void afterRendering(int id);

    void onDispose();

    void setCurrentObject3D(Object3D object);

    void setCurrentShader(GLSLShader shader);

    boolean repeatRendering();

    void setTransparency(float transparency);
}
