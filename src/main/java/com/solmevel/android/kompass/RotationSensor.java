/*
 * Turns device sensors into compass azimuth, pitch and roll in radians, adjusted for display
 * rotation, plus the strength of the magnetic field. register picks the rotation-vector sensor, or
 * the accelerometer when it is missing or chosen in settings, and always adds the magnetometer.
 * Each event updates the orientation arrays, then the same event goes to the listener, which reads
 * the results through the getters. unregister uses the sensor manager that only a register call
 * with an activity sets.
 */
package com.solmevel.android.kompass;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.view.Surface;

public class RotationSensor extends OrientationSensor
{
  private SensorManager mSensorManager;

  private Sensor mSensor;

  private Sensor magSensor;

  private SensorListener listener;

  private int screen_rotation = 0;

  private float[] values = null;

  private Activity activity = null;

  // Orientation data
  private float magField = 0;

  private float[] orientationValsFlat = new float[3];

  private float[] orientationValsOpp = new float[3];

  private float[] mRotationMatrix = new float[9];

  private float[] remapMatrix = new float[9];

  private float[] matrixI = null;

  private float[] m_NormMagFieldValues = null;

  @Override
  public void register(Activity a, SensorListener myListener, int sensorSpeed)
  {
    if (a != null)
    {
      final  SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(a);
      // The setting is read as text; the value 2 forces the accelerometer path even when a
      // rotation-vector sensor exists.
      int type = Integer.parseInt( p.getString("pref_sensor","0"));

      activity = a;

      // Lagre lytteren
      listener = myListener;

      // Hent inn sensoren
      mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
      mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

      // Sjekk om vi har rotasjonssensor
      if(mSensor == null || type == 2) {
        // Har ikke det, da tar vi brekkstang.
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Allocating matrixI also selects the accelerometer path, since getRotationMatrix fills it
        // alongside mRotationMatrix.
        matrixI = new float[9];

        // Varsle om at dette er dårlig
        boolean meldingVist = p.getBoolean("sensormelding", false);
        // The flag is stored before the alert is shown, so the warning about the weaker sensor
        // appears once across launches.
        if(!meldingVist) {
          SharedPreferences.Editor pe = p.edit();
          pe.putBoolean("sensormelding", true);
          pe.commit();

          // Melding var ikke vist før, så vi viser meldingen om at sensoren er dårlig
          KompassFragment.alert(a, a.getString(R.string.darlig_sensor));
        }

      }

      // Koble kompass
      magSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

      // Koble til
      mSensorManager.registerListener(this, mSensor, sensorSpeed);
      // Both sensors report to this same object, and onSensorChanged tells them apart by
      // event.sensor type.
      mSensorManager.registerListener(this, magSensor, sensorSpeed);

    }

  }

  @Override
  public void unregister()
  {
    // Slipp aktivitet og lytter
    activity = null;
    // Clearing activity makes onSensorChanged and onAccuracyChanged ignore events still queued
    // after this point.
    listener = null;

    // Stopp sensoren
    mSensorManager.unregisterListener(this, mSensor);
    mSensorManager.unregisterListener(this, magSensor);

  }

  /**
   * Videresender endring i nøyaktighet til lytteren
   */
  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy)
  {
    if ((activity != null) && (listener != null))
      listener.onAccuracyChanged(sensor, accuracy);
  }

  /**
   * Sensoren har nye data
   */
  @Override
  public void onSensorChanged(SensorEvent event)
  {
    if (activity != null)
    {

      float screen_adjustment = 0;


      // Sjekk om det er rotasjons-sensoren
      if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
        // Clone the vectors
        values = event.values.clone();

        // Roter koordinatsystemene til rotgrunnlag
        SensorManager.getRotationMatrixFromVector( mRotationMatrix , values );
        // Remapping X to X and Y to Z describes a device held upright; orientationValsOpp serves
        // that pose, orientationValsFlat a device lying flat.
        SensorManager.remapCoordinateSystem(mRotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remapMatrix );

        // Finn ut best orientasjon
        SensorManager.getOrientation(remapMatrix, orientationValsOpp);
        SensorManager.getOrientation(mRotationMatrix, orientationValsFlat);

        // Ta hensyn til skjermens rotasjon (fra stående til liggende osv.)
        screen_rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

        // The offset is added to the azimuth; for example ROTATION_90 adds π/2, so an azimuth of
        // 0.3 becomes about 1.87. The sum is not wrapped back into the range getOrientation gives.
        switch(screen_rotation) {
          case Surface.ROTATION_0:
            screen_adjustment = 0;
            break;

          case Surface.ROTATION_90:
            screen_adjustment = (float)(Math.PI/2);
            break;

          case Surface.ROTATION_180:
            screen_adjustment = (float)Math.PI;
            break;

          case Surface.ROTATION_270:
            screen_adjustment = (float)(Math.PI*3/2);
            break;
        }

        // In landscape the pitch and roll axes trade places, so the flat values are swapped to
        // keep pitch along the screen's vertical.
        if ((screen_rotation == Surface.ROTATION_90) || (screen_rotation == Surface.ROTATION_270)) {
          arrayswap(orientationValsFlat,1,2);
        }

        orientationValsFlat[0] += screen_adjustment;
        orientationValsOpp[0] += screen_adjustment;
      }

      // Leser magnetometeret
      if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
        if (m_NormMagFieldValues == null)
          m_NormMagFieldValues = new float[3];

        // Lagre sensoren og finn kvadratroten av kvadratsummen
        m_NormMagFieldValues = event.values.clone();
        // The field strength is the length of the vector: readings (30, 40, 0) give 50, in the
        // microtesla units the platform reports.
        magField = (float) Math.sqrt(m_NormMagFieldValues[0] * m_NormMagFieldValues[0]
            + m_NormMagFieldValues[1] * m_NormMagFieldValues[1] + m_NormMagFieldValues[2]
            * m_NormMagFieldValues[2]);

      }

      // Tillater tilgang til den direkte akselerometeret
      if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
      {
        // Orientation here needs at least one earlier magnetometer reading; until one arrives,
        // only values changes.
        values = event.values.clone();

        // Regn ut orienteringa til akselerometeret & magnetometeret
        if ((m_NormMagFieldValues != null)
            && (SensorManager.getRotationMatrix(mRotationMatrix, matrixI, values, m_NormMagFieldValues)))
        {
          SensorManager.getOrientation(mRotationMatrix, orientationValsFlat);
          // After this line both fields refer to one array, so a change through either name shows
          // in both.
          orientationValsOpp = orientationValsFlat;

          // Ta hensyn til skjermens rotasjon (fra stående til liggende osv.)
          screen_rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
          // This path uses its own set of offsets, different from the rotation-vector ones above.
          switch(screen_rotation) {
            case Surface.ROTATION_0:
              screen_adjustment = 0;
              break;

            case Surface.ROTATION_90:
              screen_adjustment = (float)(Math.PI/4);
              break;

            case Surface.ROTATION_180:
              screen_adjustment = -(float)(Math.PI/2);
              break;

            case Surface.ROTATION_270:
              screen_adjustment = (float)(Math.PI*3/4);
              break;
          }

          if ((screen_rotation == Surface.ROTATION_90) || (screen_rotation == Surface.ROTATION_270)) {
            arrayswap(orientationValsFlat,1,2);
          }

          orientationValsFlat[0] += screen_adjustment;
          orientationValsOpp[0] += screen_adjustment;

        }
      }

      // Gi beskjed til lytteren uansett hvilken sensor som endret seg
      if (listener != null)
      {
        // The listener is called for every event, including magnetometer events and accelerometer
        // events that produced no new orientation.
        listener.onSensorChanged(this, event);
      }

    }
  }

  @Override
  public int getField()
  {
    // The fraction is cut off, so 49.9 gives 49.
    return (int) magField;
  }

  @Override
  public double getAzimuth()
  {
    boolean opp = false;
    // Pitch is below -50 degrees when the top of a portrait screen is raised toward upright; for
    // example -1.2 rad is about -68.8 degrees and selects the upright values.
    if ((screen_rotation == Surface.ROTATION_0) && (Math.toDegrees(getPitch()) < -50))
      opp = true;

    // Only the azimuth switches between the two arrays; pitch and roll always come from the flat
    // values.
    return opp ? orientationValsOpp[0] : orientationValsFlat[0];
  }

  @Override
  public double getPitch()
  {
    return orientationValsFlat[1];
  }

  @Override
  public double getRoll()
  {
    return orientationValsFlat[2];
  }

  // Bytt om to verdier i en tabell
  private void arrayswap(float[] array, int ind1, int ind2) {
    // Swaps in place, so the caller's array changes.
    float temp = array[ind1];
    array[ind1] = array[ind2];
    array[ind2] = temp;
  }

}
