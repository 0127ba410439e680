package com.solmevel.android.toppkompassbergendemo;

import com.solmevel.android.kompass.Kart;

/**
 * Kartfragmentet til denne fjellguiden. Kart gjør hele jobben; guiden har ingen egne tilpasninger.
 */
public class FrKart extends Kart {
}
