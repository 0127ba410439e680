/*
 * Keeps the device orientation up to date from two sensors: the gravity sensor (or the
 * accelerometer when there is none) and the magnetometer. Each event stores a copy of that
 * sensor's latest reading. Once both readings exist, it builds a rotation matrix and derives two
 * orientations from it: flat from the matrix as it stands, and upright from the matrix with X and
 * Z remapped. The screen rotation is then applied to both. register must run with a non-null
 * activity before unregister, because unregister uses the sensor manager that register sets. The
 * getters return whatever the last successful update left.
 */
package com.solmevel.android.kompass;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.view.Surface;

/**
 * Orientation from the gravity sensor (the accelerometer when there is none) and the magnetometer.
 * Like RotationSensor it keeps two orientations in radians: flat for a device lying down and opp
 * for one held upright.
 */
public class AdjustedOrientationSensor extends OrientationSensor
{
  /**
   * Set only by register; unregister uses it, so it must not be called first.
   */
  private SensorManager mSensorManager;

  /**
   * The gravity sensor if the device has one, otherwise the accelerometer; onSensorChanged accepts
   * readings of either type.
   */
  private Sensor gravSensor;

  private Sensor magSensor;

  private SensorListener listener;

  private Activity activity = null;

  /**
   * The Surface rotation read on the last successful update; getAzimuth uses it to decide whether
   * the upright azimuth is allowed.
   */
  private int screen_rotation = 0;

  /**
   * Length of the last magnetic vector in microtesla; for example (30, 0, 40) gives 50.
   */
  private float magField = 0;

  /**
   * Stays null until the first gravity or accelerometer event, and no orientation is computed
   * before then.
   */
  private float[] gravity = null;

  private float[] magnetic = null;

  /**
   * Azimuth, pitch and roll in radians, as SensorManager.getOrientation writes them, with the
   * screen adjustment applied afterwards.
   */
  private float[] orientationValsFlat = new float[3];

  private float[] orientationValsOpp = new float[3];

  /**
   * 3×3 rotation matrix in row-major order, filled by getRotationMatrix and reused on every event.
   */
  private float[] mRotationMatrix = new float[9];

  private float[] remapMatrix = new float[9];

  @Override
  public void register(Activity a, SensorListener myListener, int sensorSpeed)
  {
    // With a null activity nothing is registered and every field keeps its default.
    if (a != null)
    {
      activity = a;
      listener = myListener;

      mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
      gravSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
      if (gravSensor == null)
        gravSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
      magSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

      // This object listens to both sensors at the same rate; onSensorChanged tells their events
      // apart by sensor type.
      mSensorManager.registerListener(this, gravSensor, sensorSpeed);
      mSensorManager.registerListener(this, magSensor, sensorSpeed);
    }
  }

  @Override
  public void unregister()
  {
    // Clearing activity first makes onSensorChanged and onAccuracyChanged ignore any event still
    // delivered before the unregistration takes effect.
    activity = null;
    listener = null;

    mSensorManager.unregisterListener(this, gravSensor);
    mSensorManager.unregisterListener(this, magSensor);
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy)
  {
    if ((activity != null) && (listener != null))
      listener.onAccuracyChanged(sensor, accuracy);
  }

  @Override
  public void onSensorChanged(SensorEvent event)
  {
    if (activity != null)
    {
      // The copies keep each sensor's last reading apart from the event object, so a gravity event
      // can be combined with an older magnetic one.
      int type = event.sensor.getType();
      if (type == Sensor.TYPE_GRAVITY || type == Sensor.TYPE_ACCELEROMETER)
        gravity = event.values.clone();

      if (type == Sensor.TYPE_MAGNETIC_FIELD)
      {
        magnetic = event.values.clone();
        magField = (float) Math.sqrt(magnetic[0] * magnetic[0] + magnetic[1] * magnetic[1] + magnetic[2] * magnetic[2]);
      }

      // If getRotationMatrix returns false, the orientation arrays keep their previous values.
      if ((gravity != null) && (magnetic != null)
          && SensorManager.getRotationMatrix(mRotationMatrix, null, gravity, magnetic))
      {
        // Remapping X and Z gives the orientation of a device held upright.
        SensorManager.remapCoordinateSystem(mRotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remapMatrix);
        SensorManager.getOrientation(remapMatrix, orientationValsOpp);
        SensorManager.getOrientation(mRotationMatrix, orientationValsFlat);

        // Screen rotation is added to the azimuth in quarter turns, and in landscape the pitch and
        // roll axes trade places.
        screen_rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        // Example: at ROTATION_90 an azimuth of 2.5 rad becomes about 4.07 rad. The sum is not
        // wrapped, so values can reach up to about 5π/2.
        float screen_adjustment = 0;
        if (screen_rotation == Surface.ROTATION_90) screen_adjustment = (float)(Math.PI/2);
        if (screen_rotation == Surface.ROTATION_180) screen_adjustment = (float)Math.PI;
        if (screen_rotation == Surface.ROTATION_270) screen_adjustment = (float)(Math.PI*3/2);
        if ((screen_rotation == Surface.ROTATION_90) || (screen_rotation == Surface.ROTATION_270))
        {
          float temp = orientationValsFlat[1];
          orientationValsFlat[1] = orientationValsFlat[2];
          orientationValsFlat[2] = temp;
        }
        orientationValsFlat[0] += screen_adjustment;
        orientationValsOpp[0] += screen_adjustment;
      }

      // The listener hears about every event, including those that produced no new orientation.
      if (listener != null)
        listener.onSensorChanged(this, event);
    }
  }

  @Override
  public int getField()
  {
    // Truncates toward zero, so 49.9 gives 49.
    return (int) magField;
  }

  @Override
  public double getAzimuth()
  {
    // Only in portrait does a pitch below -50° switch to the upright azimuth.
    boolean opp = (screen_rotation == Surface.ROTATION_0) && (Math.toDegrees(getPitch()) < -50);
    // Example: in portrait a pitch of -1.0 rad (about -57.3°) picks orientationValsOpp, while -0.5
    // rad (about -28.6°) keeps the flat azimuth.
    return opp ? orientationValsOpp[0] : orientationValsFlat[0];
  }

  @Override
  public double getPitch()
  {
    // In landscape this holds the value getOrientation returned as roll, because of the swap in
    // onSensorChanged.
    return orientationValsFlat[1];
  }

  @Override
  public double getRoll()
  {
    return orientationValsFlat[2];
  }
}
