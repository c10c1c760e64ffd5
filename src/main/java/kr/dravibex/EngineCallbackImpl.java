/*
 * Forwards engine readings to the renderer, renaming ORIENTATION to gyro, ROTATION_VECTOR to
 * setSensorRotation and MIC to decibel; other names, and any reading that arrives with no render
 * view, are dropped.
 */
package kr.dravibex;

import kr.dravibex.engine.ValueListener;

final class EngineCallbackImpl implements
		ValueListener {
	final DravibexLayout owner;
	EngineCallbackImpl(DravibexLayout owner) {this.owner = owner;}

	@Override
	public final void onValue(final String name, final String value) {
		if (owner.renderView != null){			
			if(name.equals("ORIENTATION")){
				owner.sendToRenderer("gyro", value);
			}else if(name.equals("ROTATION_VECTOR")){
				owner.sendToRenderer("setSensorRotation", value);
			}else if(name.equals("MIC")){
				owner.sendToRenderer("decibel", value);
			}
		}
	}
}
