/*
 * Lets the user set either cruising speed or fuel consumption on two wheels, one for the whole
 * number and one for tenths, with a radio group to choose the unit. onCreate loads the stored
 * value and unit from SettingsData, ticks the matching radio button and sets the wheel limits
 * through resetWheels. Changing the unit converts the current value from the previous unit,
 * lastChecked, to the new one and resets the wheels. The scroll listener clamps the value to the
 * unit's limits once both wheels stop. Pressing BACK writes the value and unit back into
 * SettingsData, saves them and sets the result.
 */
package it.brinotor.quickInfo;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.RadioGroup;
import android.widget.TextView;

import it.brinotor.NavActivity;
import it.brinotor.common.Utils;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;

import java.util.concurrent.atomic.AtomicInteger;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class SpeedWheel extends NavActivity {

    /**
     * Picks the mode for the whole activity: true chooses the speed layout, speed units, minmax
     * rows 1 to 3 and result 103; false chooses consumption, fuel units, rows 4 and 5 and result
     * 104.
     */
    boolean speed_or_cosume;
    private SettingsData s;
    private WheelView valueWheel;
    private WheelView valueDecimalsWheel;
    private RadioGroup unitRG;
    private TextView unitL;
    private TextView valueLabel;
    private TextView valueDecimalsLabel;
    /**
     * The value being edited, kept as a whole part and a tenths digit; these two fields are what
     * BACK stores.
     */
    private int intPartValue;
    private int decimalPartValue;
    private String unit;
    /**
     * measureUnit is the unit that gets saved, and lastChecked is the unit the wheel value is
     * currently expressed in, used as the source unit of the next conversion.
     */
    private int measureUnit;
    private int lastChecked;

    //indica i limiti per ciscuna voce del menu: speed units 1-3, fuel units 1-2 in rows 4-5
    private final float[][] minmax = new float[][]{{0, 0}, {0.1f, 199.9f}, {0.1f, 107.9f}, {0.1f, 124.2f}, {0.1f, 999.9f}, {0.1f, 264.2f}};

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no extra in the intent, the screen opens in speed mode.
        speed_or_cosume = getIntent().getBooleanExtra("SPEED_OR_CONSUME", true);
        if (speed_or_cosume) {
            setContentView(R.layout.speed_wheel);
        } else {
            setContentView(R.layout.consume_wheel);
        }
        s = SettingsData.getInstance(null);

        unitRG = (RadioGroup) findViewById(R.id.unit_radiogroup);

        valueWheel = getWheel(R.id.value_slot);
        valueWheel.addScrollingListener(wheelScrollListener);
        valueWheel.setCyclic(true);

        valueDecimalsWheel = getWheel(R.id.value_decimals_slot);
        valueDecimalsWheel.addScrollingListener(wheelScrollListener);
        valueDecimalsWheel.setCyclic(true);

        unitL = (TextView) findViewById(R.id.labelU);
        valueLabel = (TextView) findViewById(R.id.labelUnits);
        valueDecimalsLabel = (TextView) findViewById(R.id.labelDecimals);

        if (valueWheel != null && valueDecimalsWheel != null) {
            // Settings store the value as a whole part and a tenths digit, for example 12 and 5,
            // which are joined here into 12.5.
            float value = 0.0f;
            if (speed_or_cosume)
                value = s.cruisingSpeed + s.cruisingSpeedDecimal / 10.0f;
            else
                value = s.fuelConsumption + s.fuelConsumptionDecimal / 10.0f;


            if (speed_or_cosume) {
                measureUnit = s.distanceUnits;
                lastChecked = s.distanceUnits;
                unit = Utils.getSpeedLabel(lastChecked);
                ((TextView) findViewById(R.id.title)).setText(getString(R.string.cruising_speed));
            } else {
                measureUnit = s.fuelUnits;
                lastChecked = s.fuelUnits;
                unit = Utils.getFuelConsumptionLabel(lastChecked);
                ((TextView) findViewById(R.id.title)).setText(getString(R.string.consum_fuel));
            }
            // The radio button is ticked before the change listener is registered, so this first
            // check does not trigger a unit conversion.
            setChecked(lastChecked);

            //imposto qui la ruota dei decimali, uguale per tutte le unità
            NumericWheelAdapter adp = new NumericWheelAdapter(this, 0, 9, ".%d");
            adp.setItemResource(R.layout.units_item);
            adp.setItemTextResource(R.id.text);
            // The decimal wheel runs from 0 to 9 in every unit, so its item index is the tenths
            // digit itself.
            valueDecimalsWheel.setViewAdapter(adp);

            unitL.setText(unit);

            // The stored value is only clamped and split across the wheels; it is not converted.
            resetWheels(value, speed_or_cosume ? s.distanceUnits : s.fuelUnits);

            unitRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                    float value = 0.0f;
                    // Reads the last settled wheel value, for example 12 and 3 become 12.3.
                    float toConvert = intPartValue + decimalPartValue / 10.0f;

                    switch (checkedId) {
                        //per km/h
                        case R.id.kmh: {
                            unit = " km/h";
                            measureUnit = 1;
                            // The conversion runs before lastChecked is overwritten, because
                            // lastChecked is still the unit the value is expressed in.
                            value = Utils.convertSpeed(toConvert, lastChecked, measureUnit);
                            lastChecked = measureUnit;
                            break;
                        }
                        //per knots (nm)
                        case R.id.nm: {
                            measureUnit = 2;
                            value = Utils.convertSpeed(toConvert, lastChecked, measureUnit);
                            lastChecked = measureUnit;
                            unit = " Kts";
                            break;
                        }
                        //per miglia
                        case R.id.mi: {
                            measureUnit = 3;
                            value = Utils.convertSpeed(toConvert, lastChecked, measureUnit);
                            lastChecked = measureUnit;
                            unit = " mph";
                            break;
                        }
                        //per i litri
                        case R.id.liter: {
                            unit = " L/h";
                            measureUnit = 1;
                            value = Utils.updateFuel(toConvert, lastChecked, measureUnit);
                            lastChecked = measureUnit;
                            break;
                        }
                        //per i galloni
                        case R.id.gallons: {
                            measureUnit = 2;
                            unit = " G/h";
                            value = Utils.updateFuel(toConvert, lastChecked, measureUnit);
                            lastChecked = measureUnit;
                            break;
                        }
                    }

                    // Converted values can fall outside the new unit's limits; resetWheels clamps
                    // them and rebuilds the whole-number wheel for the new range.
                    resetWheels(value, measureUnit);
                    if (unitL != null)
                        unitL.setText(unit);
                }
            });
        }
    }

    //reimposta i limiti delle ruote in base alla unità di misura selezionata
    private void resetWheels(final float value, final int units) {
        // minmax rows are indexed by unit code (fuel units after the three speed ones), and row 0
        // is unused. Limits are held in tenths and truncated: 0.1 becomes 1.
        int row = speed_or_cosume ? units : units + 3;
        int minValue = (int) (minmax[row][0] * 10);
        int maxValue = (int) (minmax[row][1] * 10);

        //Defines the value wheel
        NumericWheelAdapter adp = new NumericWheelAdapter(this, minValue / 10, maxValue / 10);
        adp.setItemResource(R.layout.units_item);
        adp.setItemTextResource(R.id.text);
        valueWheel.setViewAdapter(adp);
        // The cast truncates: 12.34 gives 123, so the wheels show 12 and 3; a value of 0.0 gives
        // 0, which is below a minimum of 1 and becomes 0.1.
        int tmpValue = (int) (value * 10);
        if (tmpValue < minValue)
            tmpValue = minValue;
        if (tmpValue > maxValue)
            tmpValue = maxValue;
        intPartValue = tmpValue / 10;
        decimalPartValue = tmpValue % 10;
        valueWheel.setCurrentItem(intPartValue);
        valueDecimalsWheel.setCurrentItem(decimalPartValue);
        valueLabel.setText(String.valueOf(intPartValue));
        valueDecimalsLabel.setText(String.valueOf(decimalPartValue));
    }

    private void setChecked(final int units) {
        // Unit codes start at 1, so code 1 ticks the first button and code 2 the second; speed has
        // three buttons and fuel has two.
        int[] ids = speed_or_cosume ? new int[]{R.id.kmh, R.id.nm, R.id.mi} : new int[]{R.id.liter, R.id.gallons};
        unitRG.check(ids[units - 1]);
    }

    private WheelView getWheel(final int id) {
        return (WheelView) findViewById(id);
    }

    //Wheel scrolled listener
    private final OnWheelScrollListener wheelScrollListener = new OnWheelScrollListener() {

        // Counts the wheels now moving, so the value is checked only after the integer and decimal
        // wheels have both stopped.
        final AtomicInteger scrollingWheels = new AtomicInteger(0);

        @Override
        public void onScrollingStarted(final WheelView wheel) {

            scrollingWheels.incrementAndGet();
        }

        @Override
        public void onScrollingFinished(final WheelView wheel) {
            if (scrollingWheels.decrementAndGet() == 0) {

                //valori massimi e minimi della tipologia di unità
                int tmpValue = valueWheel.getCurrentItem() * 10 + valueDecimalsWheel.getCurrentItem();
                int checkValue = tmpValue;
                // Uses the same row rule as resetWheels, applied to the unit the wheels currently
                // show.
                int row = speed_or_cosume ? lastChecked : lastChecked + 3;
                int min = (int) (minmax[row][0] * 10);
                int max = (int) (minmax[row][1] * 10);

                if (tmpValue < min)
                    tmpValue = min;
                if (tmpValue > max)
                    tmpValue = max;

                intPartValue = tmpValue / 10;
                decimalPartValue = tmpValue % 10;

                if (tmpValue != checkValue) //Needed to disallow over limits
                {
                    // Both wheels animate back to the limit; for example, 0 on both wheels with a
                    // 0.1 minimum moves them to 0 and .1.
                    valueWheel.setCurrentItem(intPartValue, true);
                    valueDecimalsWheel.setCurrentItem(decimalPartValue, true);
                }

                valueLabel.setText(String.valueOf(intPartValue));
                valueDecimalsLabel.setText(String.valueOf(decimalPartValue));
            }

        }
    };

    // BACK: salva i valori e le unità scelte
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Only BACK saves; other keys go straight to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (speed_or_cosume) {
                s.cruisingSpeed = intPartValue;
                s.cruisingSpeedDecimal = decimalPartValue;
                s.distanceUnits = measureUnit;
                // The result code is set before the default back handling below closes the
                // activity, so the caller gets 103 for speed or 104 for consumption.
                setResult(103);
            } else {
                s.fuelConsumption = intPartValue;
                s.fuelConsumptionDecimal = decimalPartValue;
                s.fuelUnits = measureUnit;
                setResult(104);
            }
            // One save stores whichever value and unit pair this mode changed.
            s.doSave();
        }
        return super.onKeyDown(keyCode, event);
    }
}
