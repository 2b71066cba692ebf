// Stand-in for MPAndroidChart (not served by any reachable registry): the legend is never drawn here.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
