/*
 * Holds the cholera test results of an outbreak record: two test times, two sample ids, two coded
 * result values, other pathogens and free-text notes. The same object travels through Jackson
 * JSON, Java serialization and conflict resolution. compare checks two instances field by field.
 * populateMergers builds the merger tree that reads and writes these fields on the Results inside
 * an Outbreak. Result codes are int indexes into display arrays built inside the mergers, so those
 * arrays fix which codes are legal.
 */
package com.melteto.models;

import android.content.Context;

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
 * Unknown JSON keys are skipped on read, so payloads carrying extra result fields still
 * deserialize.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Results implements Serializable {

    /**
     * Fixed at 0, so Java serialization compatibility rests on this constant rather than on a
     * computed class hash; if fields change and this stays the same, older streams still load
     * against the new shape.
     */
    private static final long serialVersionUID = 0L;
    private Date rapidCholeraDiagnosticTestTime;
    private Date slowCholeraDiagnosticTestTime;
    private String additionalResults;
    private String sampleIdRapidTest;
    private String sampleIdSlowTest;
    /**
     * Coded rapid test outcome; the display merger in populateMergers uses it as an index from 0
     * to 4, where 0 shows the no-input text.
     */
    private int rapidTestResult;
    /**
     * Coded culture outcome; the display merger in populateMergers uses it as an index from 0 to
     * 8, where 0 shows the no-input text.
     */
    private int slowTestResult;
    private String otherPathogens;

    /**
     * Sets both result codes to 0, the no-input slot of each display array; all other fields stay
     * null.
     */
    public static Results newInstance(){
        Results results = new Results();
        results.setRapidTestResult(0);
        results.setSlowTestResult(0);
        return results;
    }

    /**
     * Returns false if either argument is null, even when both are, so two null results never
     * count as equal. Strings go through StringUtils.equals, where two nulls match but null and
     * empty do not; dates go through DateFormatUtils.compare, and result codes compare as ints.
     * The first field that differs ends the check.
     */
    public static boolean compare(Results results1, Results results2) {
        if(results1 == null || results2 == null) {
            return false;
        }

        if (!DateFormatUtils.compare(results1.getRapidCholeraDiagnosticTestTime(),
                results2.getRapidCholeraDiagnosticTestTime())) {
            return false;
        }

        if (!DateFormatUtils.compare(results1.getSlowCholeraDiagnosticTestTime(),
                results2.getSlowCholeraDiagnosticTestTime())) {
            return false;
        }

        if (!StringUtils.equals(results1.getAdditionalResults(),
                results2.getAdditionalResults())) {
            return false;
        }

        if (!StringUtils.equals(results1.getSampleIdRapidTest(),
                results2.getSampleIdRapidTest())) {
            return false;
        }

        if (!StringUtils.equals(results1.getSampleIdSlowTest(),
                results2.getSampleIdSlowTest())) {
            return false;
        }
        if (results1.getRapidTestResult() != results2.getRapidTestResult()) {
            return false;
        }
        if (results1.getSlowTestResult() != results2.getSlowTestResult()) {
            return false;
        }
        if (!StringUtils.equals(results1.getOtherPathogens(),
                results2.getOtherPathogens())) {
            return false;
        }

        return true;
    }


    public Date getRapidCholeraDiagnosticTestTime() {
        return rapidCholeraDiagnosticTestTime;
    }

    public void setRapidCholeraDiagnosticTestTime(
            Date rapidCholeraDiagnosticTestTime) {
        this.rapidCholeraDiagnosticTestTime = rapidCholeraDiagnosticTestTime;
    }

    public Date getSlowCholeraDiagnosticTestTime() {
        return slowCholeraDiagnosticTestTime;
    }

    public void setSlowCholeraDiagnosticTestTime(
            Date slowCholeraDiagnosticTestTime) {
        this.slowCholeraDiagnosticTestTime = slowCholeraDiagnosticTestTime;
    }

    public String getAdditionalResults() {
        return additionalResults;
    }

    public void setAdditionalResults(String additionalResults) {
        this.additionalResults = additionalResults;
    }

    /**
     * Jackson writes this method's result under the key rapidCholeraDiagnosticTestTime, so the
     * date leaves as a string formatted with the time-zone serializer; a null date is written as
     * null.
     */
    @JsonProperty(value = "rapidCholeraDiagnosticTestTime")
    public String ctTime() {
        return rapidCholeraDiagnosticTestTime == null ? null : DateFormatUtils.DATE_SERIALIZER_WITH_TIME_ZONE.format(rapidCholeraDiagnosticTestTime);
    }

    /**
     * Does the same for the culture test time under the key slowCholeraDiagnosticTestTime.
     */
    @JsonProperty(value = "slowCholeraDiagnosticTestTime")
    public String sctTime() {
        return slowCholeraDiagnosticTestTime == null ? null : DateFormatUtils.DATE_SERIALIZER_WITH_TIME_ZONE.format(slowCholeraDiagnosticTestTime);
    }

    public String getSampleIdSlowTest() {
        return sampleIdSlowTest;
    }

    public void setSampleIdSlowTest(String sampleIdSlowTest) {
        this.sampleIdSlowTest = sampleIdSlowTest;
    }

    public String getSampleIdRapidTest() {
        return sampleIdRapidTest;
    }

    public void setSampleIdRapidTest(String sampleIdRapidTest) {
        this.sampleIdRapidTest = sampleIdRapidTest;
    }

    public int getRapidTestResult() {
        return rapidTestResult;
    }

    public void setRapidTestResult(int rapidTestResult) {
        this.rapidTestResult = rapidTestResult;
    }

    public int getSlowTestResult() {
        return slowTestResult;
    }

    public void setSlowTestResult(int slowTestResult) {
        this.slowTestResult = slowTestResult;
    }

    public String getOtherPathogens() {
        return otherPathogens;
    }

    public void setOtherPathogens(String otherPathogens) {
        this.otherPathogens = otherPathogens;
    }

    /**
     * Builds a new list on each call with three top-level mergers: the additional-results field
     * merger, a rapid-test group of three field mergers, and a culture group of four. Each
     * FieldMerger gets the getter and setter names, a resource label, a string key and the field
     * type. Its getNestedObject returns outbreak.getResults(), so the named accessors are applied
     * to that Results object rather than to the Outbreak. Labels and display texts come from
     * MyApp.getAppContext(), which must not be null when this runs.
     */
    public static List<Merger> populateMergers() {
        final Context context = MyApp.getAppContext();

        List<Merger> mergers = new ArrayList<>();
        List<Merger> rapidTestMergers = new ArrayList<>();
        List<Merger> slowTestMergers = new ArrayList<>();

        rapidTestMergers.add(new FieldMerger("getRapidCholeraDiagnosticTestTime", "setRapidCholeraDiagnosticTestTime", context.getString(R.string.cholera_test_time), "outbreak_results_rapid_test_time", FieldMerger.FieldType.Date) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                // A null outbreak or a null date shows the none text; any other date is formatted
                // with DATE_TIME_DISPLAY_FORMAT.
                return outbreak == null || outbreak.getResults().getRapidCholeraDiagnosticTestTime() == null ? context.getString(R.string.none) : DateFormatUtils.DATE_TIME_DISPLAY_FORMAT.format(outbreak.getResults().getRapidCholeraDiagnosticTestTime());
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getResults();
            }
        });
        rapidTestMergers.add(new FieldMerger("getSampleIdRapidTest", "setSampleIdRapidTest", context.getString(R.string.sample_id), "outbreak_sample_id_rapid_test", FieldMerger.FieldType.String) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                String sampleId = outbreak.getResults().getSampleIdRapidTest();
                // Null and empty sample ids both display as the no-input text.
                return StringUtils.isEmpty(sampleId) ? context.getString(R.string.no_input) : sampleId;
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getResults();
            }
        });
        rapidTestMergers.add(new FieldMerger("getRapidTestResult", "setRapidTestResult", context.getString(R.string.test_result_header), "outbreak_result_rapid_test", FieldMerger.FieldType.Int) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                // The stored code indexes this array directly, so only codes 0 to 4 are valid. For
                // example, code 3 shows the performed-positive text, while code 5 or any negative
                // code throws ArrayIndexOutOfBoundsException.
                String[] rapidTestResult = {
                        context.getString(R.string.no_input),
                        context.getString(R.string.not_performed),
                        context.getString(R.string.performed_negative),
                        context.getString(R.string.performed_positive),
                        context.getString(R.string.performed_positive_139)};
                return rapidTestResult[outbreak.getResults().getRapidTestResult()];
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getResults();
            }
        });

        slowTestMergers.add(new FieldMerger("getSlowCholeraDiagnosticTestTime", "setSlowCholeraDiagnosticTestTime", context.getString(R.string.cholera_test_time), "outbreak_results_slow_test_time", FieldMerger.FieldType.Date) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                return outbreak == null || outbreak.getResults().getSlowCholeraDiagnosticTestTime() == null ? context.getString(R.string.none) :
                        DateFormatUtils.DATE_TIME_DISPLAY_FORMAT.format(outbreak.getResults().getSlowCholeraDiagnosticTestTime());
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getResults();
            }
        });
        slowTestMergers.add(new FieldMerger("getSampleIdSlowTest", "setSampleIdSlowTest", context.getString(R.string.sample_id), "outbreak_sample_id_slow_test", FieldMerger.FieldType.String) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                String sampleId = outbreak.getResults().getSampleIdSlowTest();
                return StringUtils.isEmpty(sampleId) ? context.getString(R.string.no_input) : sampleId;
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getResults();
            }
        });
        slowTestMergers.add(new FieldMerger("getSlowTestResult", "setSlowTestResult", context.getString(R.string.test_result_header), "outbreak_result_slow_test", FieldMerger.FieldType.Int) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                // Nine entries cover codes 0 to 8. The first four are fixed texts, and codes 4 to
                // 8 map to entries 1 to 5 of strain_type_slow, so code 4 shows entry 1 and entry 0
                // of that array is never shown. The array resource is fetched again for each of
                // those five entries.
                String[] slowTestResult = {
                        context.getString(R.string.no_input),
                        context.getString(R.string.not_performed),
                        context.getString(R.string.submitted_pending),
                        context.getResources().getString(R.string.performed_negative),
                        context.getResources().getStringArray(R.array.strain_type_slow)[1],
                        context.getResources().getStringArray(R.array.strain_type_slow)[2],
                        context.getResources().getStringArray(R.array.strain_type_slow)[3],
                        context.getResources().getStringArray(R.array.strain_type_slow)[4],
                        context.getResources().getStringArray(R.array.strain_type_slow)[5]};
                // A code outside 0 to 8 throws ArrayIndexOutOfBoundsException here.
                return slowTestResult[outbreak.getResults().getSlowTestResult()];
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getResults();
            }
        });

        // The other-pathogens field is placed in the culture group, so the culture group holds
        // four field mergers against three in the rapid group.
        slowTestMergers.add(new FieldMerger("getOtherPathogens", "setOtherPathogens", context.getString(R.string.pathogen_names_label), "outbreak_other_pathogens", FieldMerger.FieldType.String) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                String otherPathogens = outbreak.getResults().getOtherPathogens();
                return StringUtils.isEmpty(otherPathogens) ? context.getString(R.string.no_input) : otherPathogens;
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getResults();
            }
        });
        // This merger sits at top level, outside both test groups, and is the first entry of the
        // returned list.
        mergers.add(new FieldMerger("getAdditionalResults", "setAdditionalResults", context.getString(R.string.additional_results), "outbreak_results_additional", FieldMerger.FieldType.String) {
            @Override
            public String displayFormattedValue(Outbreak outbreak) {
                String add = outbreak.getResults().getAdditionalResults();
                return StringUtils.isEmpty(add) ? context.getString(R.string.no_input) : add;
            }

            @Override
            public Object getNestedObject(Outbreak outbreak) {
                return outbreak.getResults();
            }
        });
        // Both groups are appended after the additional-results entry, with the rapid group before
        // the culture group.
        mergers.add(new GroupFieldMerger(context.getString(R.string.rapid_cholera_diagnostic_text), "outbreak_rapid_test", rapidTestMergers));
        mergers.add(new GroupFieldMerger(context.getString(R.string.cholera_stool_culture), "outbreak_slow_test", slowTestMergers));

        return mergers;
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }
}
