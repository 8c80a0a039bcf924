/*
 * Holds the discharge details of a case as a Serializable, Jackson-mapped value, and supplies two
 * static helpers around it. compare checks two instances field by field and stops at the first
 * difference, treating a null and an empty string as the same text. populateMergers builds the
 * conflict-resolution entries for these fields; each entry reaches the Discharge through the
 * Outbreak it is handed and renders the value as a user-facing string from app resources. Related
 * fields are nested into three GroupFieldMerger groups, and the list order is complications,
 * weight, transfer, left time, admission, early leave, then discharge info.
 */
package com.melteto.models;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melteto.MyApp;
import com.melteto.R;
import com.melteto.models.conflict_resolution.FieldMerger;
import com.melteto.models.conflict_resolution.GroupFieldMerger;
import com.melteto.models.conflict_resolution.Merger;
import com.melteto.utils.DateFormatUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * JSON keys with no matching property are skipped instead of failing the whole read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Discharge implements Serializable {

    private static final long serialVersionUID = 0L;

    /**
     * Coded as an int: the merger display shows Yes only for 1 and No for 0 or any other value.
     */
    private int admittedToHospital;

    /**
     * Uses the same 1-means-yes coding, which leftBeforeTreatment() reads.
     */
    private int leftBeforeTreatmentFinished;
    private Date leftTime;
    private boolean transferredToHigherHospital;
    private String complication;
    /**
     * When true, both weight displays read not obtained, whatever dischargeWeight and the unit
     * hold.
     */
    private boolean dischargeWeightNone;
    private double dischargeWeight;
    /**
     * Codes 1 to 6 map to named outcomes in the merger display, and 0 or any other value shows as
     * other.
     */
    private int dischargeType;
    private String dischargeComments;

    /**
     * Displayed as no input for 0, kgs for 1 and lbs for any other value.
     */
    private int dischargeWeightUnit;
    /**
     * This field and noUrine share one coding: 0 no input, 1 yes, 2 no, 3 unknown, with anything
     * else rendered as an empty string.
     */
    private int newBreathingProblem;
    private int noUrine;

    /**
     * Sets the int codes to 0, their no-input value, and the comments to an empty string rather
     * than null. leftTime and complication stay null, the weight stays 0.0 and both flags stay
     * false.
     */
    public static Discharge newInstance() {
        Discharge discharge = new Discharge();
        discharge.setAdmittedToHospital(0);
        discharge.setDischargeType(0);
        discharge.setDischargeComments("");
        discharge.setLeftBeforeTreatmentFinished(0);
        discharge.setDischargeWeightUnit(0);
        return discharge;
    }

    /**
     * Returns false if either argument is null, even when both are. Otherwise it returns true only
     * after every listed check passes, returning false at the first field that differs.
     */
    public static boolean compare(Discharge discharge1, Discharge discharge2) {
        boolean result = false;

        if (discharge1 == null || discharge2 == null)
            return result;

        if (discharge1.getAdmittedToHospital() != discharge2.getAdmittedToHospital())
            return false;

        if (!DateFormatUtils.compare(discharge1.getLeftTime(), discharge2.getLeftTime()))
            return false;

        if (discharge1.isTransferredToHigherHospital() != discharge2.isTransferredToHigherHospital())
            return false;

        // complications
        if (!StringUtils.isEmpty(discharge1.getComplication()) && !StringUtils.isEmpty(discharge2.getComplication()) && !StringUtils.equals(discharge1.getComplication(), discharge2.getComplication()))
            return false;
        // Together with the check above, these three tests make null and "" equal. For example,
        // null against "" passes, while "a" against "" or "a" against "b" fails.
        if (StringUtils.isEmpty(discharge1.getComplication()) && !StringUtils.isEmpty(discharge2.getComplication()))
            return false;
        if (StringUtils.isEmpty(discharge2.getComplication()) && !StringUtils.isEmpty(discharge1.getComplication()))
            return false;

        //discharge weight
        if (discharge1.isDischargeWeightNone() != discharge2.isDischargeWeightNone())
            return false;
        // Uses exact double comparison, so 70.0 and 70.00001 differ. The weights are compared even
        // when both none flags are true.
        if (discharge1.getDischargeWeight() != discharge2.getDischargeWeight())
            return false;

        if (discharge1.getDischargeType() != discharge2.getDischargeType())
            return false;

        //discharge comments
        if (!StringUtils.isEmpty(discharge1.getDischargeComments()) && !StringUtils.isEmpty(discharge2.getDischargeComments()) && !StringUtils.equals(discharge1.getDischargeComments(), discharge2.getDischargeComments()))
            return false;
        // Applies the same null-equals-empty rule as complication.
        if (StringUtils.isEmpty(discharge1.getDischargeComments()) && !StringUtils.isEmpty(discharge2.getDischargeComments()))
            return false;
        if (StringUtils.isEmpty(discharge2.getDischargeComments()) && !StringUtils.isEmpty(discharge1.getDischargeComments()))
            return false;

        if (discharge1.getDischargeWeightUnit() != discharge2.getDischargeWeightUnit())
            return false;
        if (discharge1.getNoUrine() != discharge2.getNoUrine())
            return false;
        if (discharge1.getNewBreathingProblem() != discharge2.getNewBreathingProblem())
            return false;
        result = true;

        return result;
    }

    public double getDischargeWeight() {
        return dischargeWeight;
    }

    public void setDischargeWeight(double dischargeWeight) {
        this.dischargeWeight = dischargeWeight;
    }

    public boolean isDischargeWeightNone() {
        return dischargeWeightNone;
    }

    public void setDischargeWeightNone(boolean dischargeWeightNone) {
        this.dischargeWeightNone = dischargeWeightNone;
    }

    public int getDischargeType() {
        return dischargeType;
    }

    public void setDischargeType(int dischargeType) {
        this.dischargeType = dischargeType;
    }

    public String getDischargeComments() {
        return dischargeComments;
    }

    public void setDischargeComments(String dischargeComments) {
        this.dischargeComments = dischargeComments;
    }

    public int getAdmittedToHospital() {
        return admittedToHospital;
    }

    public void setAdmittedToHospital(int admittedToHospital) {
        this.admittedToHospital = admittedToHospital;
    }

    public int getLeftBeforeTreatmentFinished() {
        return leftBeforeTreatmentFinished;
    }

    public void setLeftBeforeTreatmentFinished(int leftBeforeTreatmentFinished) {
        this.leftBeforeTreatmentFinished = leftBeforeTreatmentFinished;
    }

    public Date getLeftTime() {
        return leftTime;
    }

    public void setLeftTime(Date leftTime) {
        this.leftTime = leftTime;
    }

    public String getComplication() {
        return complication;
    }

    public void setComplication(String complication) {
        this.complication = complication;
    }

    public boolean isTransferredToHigherHospital() {
        return transferredToHigherHospital;
    }

    public void setTransferredToHigherHospital(boolean transferredToHigherHospital) {
        this.transferredToHigherHospital = transferredToHigherHospital;
    }

    /**
     * Jackson writes the leftTime property through this annotated method, as a string in the
     * time-zone-aware format rather than a raw Date. An unset time is written as null.
     */
    @JsonProperty("leftTime")
    public String time() {
        if (getLeftTime() != null) {
            return DateFormatUtils.DATE_SERIALIZER_WITH_TIME_ZONE.format(getLeftTime());
        }
        return null;
    }

    @JsonIgnore
    public boolean leftBeforeTreatment() {
        return (getLeftBeforeTreatmentFinished() == 1);
    }

    public int getDischargeWeightUnit() {
        return dischargeWeightUnit;
    }

    public void setDischargeWeightUnit(int dischargeWeightUnit) {
        this.dischargeWeightUnit = dischargeWeightUnit;
    }

    public int getNewBreathingProblem() {
        return newBreathingProblem;
    }

    public void setNewBreathingProblem(int newBreathingProblem) {
        this.newBreathingProblem = newBreathingProblem;
    }

    public int getNoUrine() {
        return noUrine;
    }

    public void setNoUrine(int noUrine) {
        this.noUrine = noUrine;
    }
    /**
     * Builds a fresh list on each call. Labels and headers are resolved from the application
     * context now, while each display method reads the captured context again every time it runs.
     */
    public static List<Merger> populateMergers() {

        final Context context = MyApp.getAppContext();

        // Entries in the three sub-lists are wrapped into GroupFieldMerger objects below. Only
        // those groups and the ungrouped entries go into mergers itself.
        List<Merger> mergers = new ArrayList<>();

        List<Merger> weightMergers = new ArrayList<>();
        List<Merger> dischargeInfoMergers = new ArrayList<>();
        List<Merger> complicationMergers = new ArrayList<>();

        // getNestedObject returns the Outbreak's Discharge, the object that owns the named
        // getComplication and setComplication. The display shows the raw text, which can be null
        // or empty.
        complicationMergers.add(new FieldMerger("getComplication", "setComplication",
                context.getString(R.string.complications), "complications", FieldMerger.FieldType.String) {
            @Override
            public Object getNestedObject(Outbreak out) {
                return out.getDischarge();
            }

            @Override
            public String displayFormattedValue(Outbreak out) {
                return out.getDischarge().getComplication();
            }
        });

        complicationMergers.add(new FieldMerger("getNewBreathingProblem", "setNewBreathingProblem",
                context.getString(R.string.new_breathing_problem), "outbreak_new_breathing_problem", FieldMerger.FieldType.Int) {
            @Override
            public String displayFormattedValue(Outbreak out) {

                // valid values are 0,1,2,3

                int breathingProblem = out.getDischarge().getNewBreathingProblem();
                // For example, a stored 2 renders as the no string, while 4 or -1 renders as
                // empty.
                if (breathingProblem == 0) {
                    return context.getString(R.string.no_input);
                } else if (breathingProblem == 1) {
                    return context.getString(R.string.Yes);
                } else if (breathingProblem == 2) {
                    return context.getString(R.string.no);
                } else if (breathingProblem == 3) {
                    return context.getString(R.string.unknown);
                } else {
                    return "";
                }

            }
            @Override
            public Object getNestedObject(Outbreak out) {
                return out.getDischarge();
            }
        });

        complicationMergers.add(new FieldMerger("getNoUrine", "setNoUrine",
                context.getString(R.string.urinated_in_last_3_hours_discharge), "outbreak_no_urine", FieldMerger.FieldType.Int) {
            @Override
            public String displayFormattedValue(Outbreak out) {

                // valid values are 0,1,2,3

                int noUrine = out.getDischarge().getNoUrine();
                // Uses the same four-way mapping as the breathing entry.
                if (noUrine == 0) {
                    return context.getString(R.string.no_input);
                } else if (noUrine == 1) {
                    return context.getString(R.string.Yes);
                } else if (noUrine == 2) {
                    return context.getString(R.string.no);
                } else if (noUrine == 3) {
                    return context.getString(R.string.unknown);
                } else {
                    return "";
                }
            }
            @Override
            public Object getNestedObject(Outbreak out) {
                return out.getDischarge();
            }
        });

        // Groups the three complication entries under one heading. Unlike the other two groups,
        // its second argument is a resource string rather than a fixed key.
        GroupFieldMerger complicationGroupMerger = new GroupFieldMerger(
                context.getString(R.string.complications),
                context.getString(R.string.conflict_complications_header),
                complicationMergers
        );

        mergers.add(complicationGroupMerger);

        weightMergers.add(new FieldMerger("getDischargeWeight", "setDischargeWeight",
                context.getString(R.string.discharge_weight), "discharge_weight", FieldMerger.FieldType.Double) {
            @Override
            public Object getNestedObject(Outbreak out) {
                return out.getDischarge();
            }

            @Override
            public String displayFormattedValue(Outbreak out) {
                // The none flag takes precedence over the stored number. Otherwise the double is
                // concatenated as text, so 62.5 shows as 62.5 and a whole 3 shows as 3.0.
                if (out.getDischarge().isDischargeWeightNone()) {
                    return context.getString(R.string.not_obtained);
                }
                return out.getDischarge().getDischargeWeight() + "";
            }
        });

        weightMergers.add(new FieldMerger("getDischargeWeightUnit", "setDischargeWeightUnit",
                context.getString(R.string.weight_unit), "discharge_weight_unit", FieldMerger.FieldType.Int) {
            @Override
            public Object getNestedObject(Outbreak out) {
                return out.getDischarge();
            }

            @Override
            public String displayFormattedValue(Outbreak out) {
                // Checks run in order: none flag, then unit 0, then 1 as kgs. Any other code, such
                // as 2, falls through to lbs.
                if (out.getDischarge().isDischargeWeightNone()) {
                    return context.getString(R.string.not_obtained);
                }
                if (out.getDischarge().getDischargeWeightUnit() == 0) {
                    return context.getString(R.string.no_input);
                }
                return (out.getDischarge().getDischargeWeightUnit() == 1) ? "kgs" : "lbs";
            }
        });

        GroupFieldMerger weightGroupMerger = new GroupFieldMerger(
                context.getString(R.string.discharge_weight),
                "discharge_weight",
                weightMergers
        );

        mergers.add(weightGroupMerger);

        // This field is a boolean, so its getter uses the is prefix, and the display maps true to
        // Yes and false to No.
        mergers.add(new FieldMerger("isTransferredToHigherHospital", "setTransferredToHigherHospital",
                context.getString(R.string.transfferred_hospital), "transferred_to_higher_hospital", FieldMerger.FieldType.Boolean) {
            @Override
            public Object getNestedObject(Outbreak out) {
                return out.getDischarge();
            }

            @Override
            public String displayFormattedValue(Outbreak out) {
                if (out.getDischarge().isTransferredToHigherHospital()) {
                    return context.getString(R.string.Yes);
                } else {
                    return context.getString(R.string.no);
                }
            }
        });

        mergers.add(new FieldMerger("getLeftTime", "setLeftTime",
                context.getString(R.string.left_time), "left_time", FieldMerger.FieldType.Date) {
            @Override
            public Object getNestedObject(Outbreak out) {
                return out.getDischarge();
            }

            @Override
            public String displayFormattedValue(Outbreak out) {
                // Unlike the other entries, this one guards against a missing Discharge, showing
                // the none string for that case or for an unset time.
                if (out.getDischarge() == null || out.getDischarge().getLeftTime() == null) {
                    return context.getString(R.string.none);
                }
                return DateFormatUtils.DATE_TIME_DISPLAY_FORMAT.format(out.getDischarge().getLeftTime());
            }
        });


        mergers.add(new FieldMerger("getAdmittedToHospital", "setAdmittedToHospital",
                context.getString(R.string.admitted_to_hospital), "admitted_to_hospital", FieldMerger.FieldType.Int) {
            @Override
            public Object getNestedObject(Outbreak out) {
                return out.getDischarge();
            }

            @Override
            public String displayFormattedValue(Outbreak out) {
                // Only 1 counts as Yes; 0 and every other code show No.
                if (out.getDischarge().getAdmittedToHospital() == 1) {
                    return context.getString(R.string.Yes);
                }
                return context.getString(R.string.no);
            }
        });

        mergers.add(new FieldMerger("getLeftBeforeTreatmentFinished", "setLeftBeforeTreatmentFinished",
                context.getString(R.string.left_before_treatment), "left_before_treatment_finished", FieldMerger.FieldType.Int) {
            @Override
            public Object getNestedObject(Outbreak out) {
                return out.getDischarge();
            }

            @Override
            public String displayFormattedValue(Outbreak out) {
                // Uses the same 1-only Yes rule as the admission entry.
                if (out.getDischarge().getLeftBeforeTreatmentFinished() == 1) {
                    return context.getString(R.string.Yes);
                }
                return context.getString(R.string.no);
            }
        });


        dischargeInfoMergers.add(new FieldMerger("getDischargeType", "setDischargeType",
                context.getString(R.string.discharge_type), "discharge_type", FieldMerger.FieldType.Int) {
            @Override
            public Object getNestedObject(Outbreak out) {
                return out.getDischarge();
            }

            @Override
            public String displayFormattedValue(Outbreak out) {

                // Tests codes 1 through 6 one at a time, so 0, 7 or a negative code all reach the
                // final other string.
                if (out.getDischarge().getDischargeType() == 1) {
                    return context.getString(R.string.discharged_advise);
                }
                if (out.getDischarge().getDischargeType() == 2) {
                    return context.getString(R.string.discharged_request);
                }
                if (out.getDischarge().getDischargeType() == 3) {
                    return context.getString(R.string.discharged_risk);
                }
                if (out.getDischarge().getDischargeType() == 4) {
                    return context.getString(R.string.absconded);
                }
                if (out.getDischarge().getDischargeType() == 5) {
                    return context.getString(R.string.died);
                }
                if (out.getDischarge().getDischargeType() == 6) {
                    return context.getString(R.string.not_mentioned);
                }

                return context.getString(R.string.other);
            }
        });

        dischargeInfoMergers.add(new FieldMerger("getDischargeComments", "setDischargeComments",
                context.getString(R.string.discharge_comments), "discharge_comments", FieldMerger.FieldType.String) {
            @Override
            public Object getNestedObject(Outbreak out) {
                return out.getDischarge();
            }

            @Override
            public String displayFormattedValue(Outbreak out) {
                // Shows the comments as stored, so a new instance's empty string appears empty.
                return out.getDischarge().getDischargeComments();
            }
        });

        GroupFieldMerger dischargeGroupMerger = new GroupFieldMerger(
                context.getString(R.string.discharge_info),
                "discharge_type",
                dischargeInfoMergers
        );
        // This group is added last, so discharge info always closes the returned list.
        mergers.add(dischargeGroupMerger);

        return mergers;
    }
}
