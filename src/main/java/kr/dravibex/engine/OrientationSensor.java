/*
 * Listens to either the legacy orientation sensor or the rotation-vector sensor. Each reading goes
 * to a ValueListener as an "azimuth,pitch,roll" string, tagged with the chosen type name. The
 * constructor picks the sensor, register and unregister attach or detach it at the fastest rate,
 * and onSensorChanged converts the raw event values.
 */
package kr.dravibex.engine;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public final class OrientationSensor implements SensorEventListener {
	private ValueListener listener;
	private String sensorType = "ORIENTATION";
	private SensorManager sensorManager = null;
	private Sensor sensor = null;
	
	final class OrientationReading {
		public float azimuth = 0.0f;
		public float pitch = 0.0f;
		public float roll = 0.0f;
		
		public OrientationReading() {
		}
		
		@Override
		public final String toString() {
			return azimuth + "," + pitch + "," + roll;
		}
	}
	/**
	 * Buffers reused across events; getRotationMatrixFromVector accepts a 16-entry matrix.
	 */
	private float[] angles = new float[3]; // yaw, pitch and roll
	private float[] rotationMatrix = new float[16];
	
	/**
	 * OrientationSensor
	 * @param context
	 * @param orientationType
	 */
	public OrientationSensor(Context context, String orientationType, ValueListener listener) {
		this.listener = listener;
		this.sensorType = orientationType;
		int sensorType = Sensor.TYPE_ORIENTATION;
		
		// Any type other than "ORIENTATION" selects the rotation-vector sensor; if the device
		// lacks it, sensor stays null and register does nothing.
		if (orientationType.equals("ORIENTATION")) {
		} else {
			sensorType = Sensor.TYPE_ROTATION_VECTOR;
		}
		this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		
		if(this.sensorManager.getDefaultSensor(sensorType) != null) {
			this.sensor = this.sensorManager.getDefaultSensor(sensorType);
		}
	}
	
	/**
	 * 센서 등록
	 */
	public final void register() {
		// register this class as a listener for the selected sensor
		if (this.sensorManager == null || this.sensor == null )
			return;
		
		this.sensorManager.registerListener(this, this.sensor, SensorManager.SENSOR_DELAY_FASTEST);		
	}
	
	/**
	 * 센서 해제
	 */
	public final void unregister() {
        sensorManager.unregisterListener(this);
	}
	
	/**
	 * 센서 값 리스너
	 */
	@Override
	public final void onSensorChanged(SensorEvent event) {
		OrientationReading reading = new OrientationReading();
		// Only "ORIENTATION" and "ROTATION_VECTOR" are converted; any other type string sends the
		// default 0.0,0.0,0.0 reading.
		if (this.sensorType.equals("ORIENTATION")) {
			// Each value is truncated to an int, scaled and cut to two decimals: azimuth takes
			// values[2]/180, pitch takes values[1]/90 negated, roll takes values[0]/360; e.g.
			// values[1] = -30.2 gives -0.33, then 0.33.
			reading.azimuth = ((int) ((int) event.values[2] / 180.0f * 100)) / 100.0f;
			reading.pitch = ( ((int) ((int) event.values[1] / 90.0f * 100)) / 100.0f ) * -1;
			reading.roll = ( (int) ((int) event.values[0] / 360.0f * 100) ) / 100.0f;
		} else if (this.sensorType.equals("ROTATION_VECTOR")) {
			// get the rotation matrix
			SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
			 
			// getOrientation yields radians in -π..π; adding 360 to the degrees and taking % 360
			// maps them into 0..360, e.g. -90° becomes 270.
			reading.azimuth = ((float) (Math.toDegrees(SensorManager.getOrientation(rotationMatrix, angles)[0])+360) % 360);
			reading.pitch = ((float) (Math.toDegrees(SensorManager.getOrientation(rotationMatrix, angles)[1])+360) % 360);
			reading.roll = ((float) (Math.toDegrees(SensorManager.getOrientation(rotationMatrix, angles)[2])+360) % 360);
		}
		
		if(this.listener != null) {
			this.listener.onValue(this.sensorType, reading.toString());
		}
	}
	
	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
