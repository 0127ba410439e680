package com.solmevel.android.kompass;

/**
 * Circular mean of the last N angles. Summing sines and cosines lets values across ±π average
 * correctly, e.g. 3.1 and -3.1 give ±π, not 0.
 */
public class SmoothFilter {

  private float[] x;

  private float verdiUt1 = 0;

  private float verdiUt2 = 0;

  private long lastValueTime = 0;

  /**
   * Oppretter et stort filter
   */
  public SmoothFilter() {
    // Starts filled with zeros, so early output is pulled toward 0.
    x = new float[30];
  }

  /**
   * Oppretter et filter med oppgitt antall verdier
   */
  public SmoothFilter(int antall) {
    x = new float[antall];
  }

  public boolean allEqual() {
    float x0 = x[0];
    for(int i = 0; i<x.length; i++) {
      if (Math.abs(x[i]-x0) > 0.001) { return false; }
    }
    return true;
  }

  /**
   * Keeps the newest values at the end. Growing pads the front with the newest value, and
   * shrinking drops the oldest.
   */
  public void resize(int antall) {
    float[] nyx = new float[antall];

    for(int i = 0; i<antall; i++) {
      float verdi;
      if(i < x.length) {
        verdi = x[x.length-i-1];
      } else {
        verdi  = x[x.length-1];
      }
      nyx[nyx.length-i-1] = verdi;

    }
    x = nyx;
  }
  /**
   * Legger til nye verdier.
   *
   * @param newValue
   *          Den nye vinkelen i radianer
   * @return Den utjevnede verdien som er godkjent
   */
  public float newValue(float newValue)
  {
    long tid = System.currentTimeMillis();

    // Samples within 100 ms of the last accepted one are dropped, capping input at about 10 per
    // second.
    if (tid-lastValueTime < 100) {
      return computeValue();
    } else {
      // Oppdater tida da vi fikk inn verdien
      lastValueTime = tid;
    }

    addValue(newValue);
    return computeValue();
  }

  /**
   * Algoritmen for å utjevne verdier
   *
   * @return Gjennomsnittsvinkelen i radianer
   */
  private float computeValue()
  {
    // The previous output is kept for variasjon, and dropped samples shift it too.
    verdiUt1 = verdiUt2;
    float sumk = 0;
    float sumv = 0;
    for(int i = 0; i<x.length; i++) {
      sumk += Math.sin(x[i]);
      sumv += Math.cos(x[i]);
    }
    verdiUt2 = (float)Math.atan2(sumk, sumv);

    return verdiUt2;
  }

  /**
   * Legger til nye data
   */
  private void addValue(float value) {
    for(int i = 0; i<=x.length-2; i++) {
      x[i] = x[i+1];
    }

    // Sett inn den nye verdien på slutten
    x[x.length - 1] = value;
  }

  /**
   * Utregning av utrygghet (variasjonen mellom de to verdiene)
   * @return Forskjellen mellom de to siste utregnede verdiene
   */
  public float variasjon() {
    // No wrap-around: outputs near +π and -π differ by almost 2π.
    return Math.abs(verdiUt1-verdiUt2);
  }

}
