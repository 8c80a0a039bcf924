/*
 * Lists IV fluid entries with a running number, volume and duration per row. When the volume or
 * the duration is missing, getView derives it from the other value and the drip rate through the
 * private fetch helpers, and shows the derived text in gray. Each derived value needs two helpers,
 * one for the number and one for its unit code, which repeat the same arithmetic and must be kept
 * in step.
 */
package com.melteto.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melteto.R;
import com.melteto.models.IVFluid;
import com.melteto.utils.AgeUtils;

import java.util.List;

public class IVFluidQIAdapter extends BaseAdapter {

    private Context context;
    private List<IVFluid> dataList;

    public IVFluidQIAdapter(Context context, List<IVFluid> dataList) {
        this.context = context;
        this.dataList = dataList;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int i) {
        return dataList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated on every call, so the gray color set below for a derived value
        // cannot carry over to another row.
        view = inflater.inflate(R.layout.widget_iv_fluid, null, true);

        IVFluid ivFluid = dataList.get(i);

        ((TextView) view.findViewById(R.id.iv_display_order)).setText(String.valueOf(i + 1));

        String ivVolume = "--";
        // Stored values win; the derived volume is used only when the volume is 0 or less and both
        // drip rate and duration are positive, which also keeps the helpers from dividing by a
        // zero drip rate; unit code 1 prints "ml" and any other code "ltr".
        if (ivFluid.getVolume() > 0) {
            ivVolume = AgeUtils.removeTrailingZeros(ivFluid.getVolume()) + " " + (ivFluid.getVolumeUnit() == 1 ? "ml" : "ltr");
        } else if (ivFluid.getDripRate() > 0 && ivFluid.getDuration() > 0) {
            ivVolume = AgeUtils.removeTrailingZeros(fetchVolumeByDripRate(ivFluid)) + " " + (fetchVolumeUnitByDripRate(ivFluid) == 1 ? "ml" : "ltr");
            ((TextView) view.findViewById(R.id.iv_display_volume)).setTextColor(context.getResources().getColor(R.color.text_gray_color));
        }
        ((TextView) view.findViewById(R.id.iv_display_volume)).setText(ivVolume);

        String ivDuration = "--";
        // Example of the derived case: volume 500 with unit code 1 and drip rate 25 with unit code
        // 1 gives 500 * 15 / 25 = 300 in fetchDurationByDripRate, which is over 60, so the value
        // becomes 5.0 and unit code 2 prints "hr".
        if (ivFluid.getDuration() > 0) {
            ivDuration = AgeUtils.removeTrailingZeros(ivFluid.getDuration()) + " " + (ivFluid.getDurationUnit() == 1 ? "min" : "hr");
        } else if (ivFluid.getDripRate() > 0 && ivFluid.getVolume() > 0) {
            ivDuration = AgeUtils.removeTrailingZeros(fetchDurationByDripRate(ivFluid)) + " " + (fetchUnitByDripRate(ivFluid) == 1 ? "min" : "hr");
            ((TextView) view.findViewById(R.id.iv_display_duration)).setTextColor(context.getResources().getColor(R.color.text_gray_color));
        }
        ((TextView) view.findViewById(R.id.iv_display_duration)).setText(ivDuration);

        return view;

    }

    private double fetchDurationByDripRate(IVFluid ivFluid) {

        double dRate, duration;
        double volume = ivFluid.getVolume();
        double ivVolume = (ivFluid.getVolumeUnit() == 2) ? volume * 1000 : volume;
        // Drip rate unit 2 is divided by 4 without truncation. Example: 10
        // gives 2.5.
        double ivDripRate = (ivFluid.getDripRateUnit() == 2) ? ivFluid.getDripRate() / 4.0 : ivFluid.getDripRate();

        dRate = (ivVolume * 15.0) / ivDripRate;
        double dRateRounding = dRate * 100.0 / 100.0;

        // Above 60 the result is divided by 60, and fetchUnitByDripRate returns 2 on the same
        // test; exactly 60 stays undivided with unit code 1.
        if (dRateRounding > 60.0) {
            duration = dRate / 60.0;
        } else {
            duration = dRate;
        }
        return duration;
    }

    private int fetchUnitByDripRate(IVFluid ivFluid) {

        double dRate;
        double volume = ivFluid.getVolume();
        double ivVolume = (ivFluid.getVolumeUnit() == 2) ? volume * 1000 : volume;
        double ivDripRate = (ivFluid.getDripRateUnit() == 2) ? ivFluid.getDripRate() / 4.0 : ivFluid.getDripRate();

        dRate = (ivVolume * 15.0) / ivDripRate;
        double dRateRounding = dRate * 100.0 / 100.0;
        if (dRateRounding > 60.0) {
            return 2;
        }
        return 1;
    }

    private double fetchVolumeByDripRate(IVFluid ivFluid) {

        double dRate, volume;
        double duration = ivFluid.getDuration();
        double ivDuration = (ivFluid.getDurationUnit() == 2) ? duration * 60.0 : duration;
        double ivDripRate = (ivFluid.getDripRateUnit() == 2) ? ivFluid.getDripRate() / 4.0 : ivFluid.getDripRate();
        // Example: duration 2 with unit code 2 becomes 120, and drip rate 20 with unit code 1
        // gives 120 * 20 / 15 = 160, at most 1000, so 160 with unit code 1, printed "ml"; a result
        // of 1500 would become 1.5 with unit code 2.
        dRate = (ivDuration * ivDripRate) / 15.0;
        if (dRate > 1000.0) {
            volume = dRate / 1000.0;
        } else {
            volume = dRate;
        }
        return volume;
    }

    private int fetchVolumeUnitByDripRate(IVFluid ivFluid) {

        double dRate;
        double duration = ivFluid.getDuration();
        double ivDuration = (ivFluid.getDurationUnit() == 2) ? duration * 60.0 : duration;
        double ivDripRate = (ivFluid.getDripRateUnit() == 2) ? ivFluid.getDripRate() / 4.0 : ivFluid.getDripRate();

        dRate = (ivDuration * ivDripRate) / 15.0;
        if (dRate > 1000.0) {
            return 2;
        }
        return 1;
    }
}
