/*
 * Stores a downloaded set of antibiotic rules in four SQLite tables and looks up which antibiotics
 * fit a patient. saveRemoteData empties the tables and refills them from an AntibioticData object
 * with one multi-row INSERT per table, all inside one transaction. queryCalculation adjusts the
 * patient's dehydration level, age and region from app settings, then joins the four tables and
 * maps each row to AntibioticMetaData. areTablesEmpty reports whether any table has no rows. The
 * public methods and clearData each take a database from the helper into the shared sqLiteDatabase
 * field before using it.
 */
package com.melteto.provider.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melteto.MyApp;
import com.melteto.models.antibiotic.AntibioticData;
import com.melteto.models.antibiotic.AntibioticGroupNationManyToMany;
import com.melteto.models.antibiotic.AntibioticMetaData;
import com.melteto.models.antibiotic.AntibioticNationMapping;
import com.melteto.models.antibiotic.AntibioticsConditions;
import com.melteto.provider.OutbreakItemsOpenHelper;
import com.melteto.services.calculations.OutputService;
import com.melteto.utils.SettingsUtils;

import java.util.ArrayList;
import java.util.List;

public class AntibioticsProviderDao extends BaseProviderDao {

    /**
     * Shared by all methods and reassigned before use by each public method and by clearData, so
     * it holds whichever database was fetched last.
     */
    SQLiteDatabase sqLiteDatabase;
    private OutbreakItemsOpenHelper mHelper = null;

    private static AntibioticsProviderDao mInstance;

    private AntibioticsProviderDao() {
        mHelper = new OutbreakItemsOpenHelper(MyApp.getAppContext());
    }

    /**
     * Creates the single instance on first call, which also builds its OutbreakItemsOpenHelper
     * from the application context.
     */
    public static AntibioticsProviderDao getInstance() {
        if (mInstance == null) {
            mInstance = new AntibioticsProviderDao();
        }
        return mInstance;
    }


    /**
     * Replaces all antibiotic data as one unit: clearData runs inside the transaction, so if any
     * value builder or INSERT throws, endTransaction in the finally block rolls back the deletes
     * too and the old rows remain. Each of the four lists must hold at least one item, because the
     * builders fail on an empty list.
     */
    public void saveRemoteData(AntibioticData antibioticData) {
        sqLiteDatabase = mHelper.getWritableDatabase();
        sqLiteDatabase.beginTransaction();
        try {
            clearData();
            // The column list order must match the order the builder writes values in;
            // getConditionValues emits watery first and antibiotic_group last, exactly as listed
            // here.
            sqLiteDatabase.execSQL("INSERT INTO antibiotics_conditions('watery','bloody','dehydration','malnutrition','min_age','max_age','antibiotic_group') VALUES " +
                    getConditionValues(antibioticData.getCondition()));
            sqLiteDatabase.execSQL("INSERT INTO antibiotics_meta_data('antibiotic_name','dosage_text','antibiotic_id','antibiotic_rate','antibiotic_category','safety_measure') VALUES " +
                    getMetaDataValues(antibioticData.getMeta_data()));
            sqLiteDatabase.execSQL("INSERT INTO antibiotics_many_to_many('antibioticnationmapping','antibioticsconditions') VALUES " +
                    getManyToManyValues(antibioticData.getManyToManyMapping()));
            sqLiteDatabase.execSQL("INSERT INTO antibiotics_nation_mapping('nation','dosage_order','self_id','antibiotic') VALUES " +
                    getNationMappingValues(antibioticData.getNationMapping()));
            // Reached only when all four inserts succeed; without this call endTransaction rolls
            // everything back.
            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    // Doubles single quotes so text can be placed inside an SQL string literal.
    private String escape(String value) {
        // String.valueOf turns a null into the text null, so a missing value is stored as that
        // word rather than SQL NULL; for example it's becomes it''s.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Builds the VALUES list as "(a,b,...)," per item, then replaces the last comma with a
     * semicolon; numbers go in unquoted, so two items give "(1,0,2,2,0,60,3),(0,1,0,1,6,24,5);".
     * An empty list leaves an empty string, and substring(0, -1) then throws
     * StringIndexOutOfBoundsException.
     */
    private String getConditionValues(List<AntibioticsConditions> conditions) {
        String allConditions = "";
        for (AntibioticsConditions antibioticsConditions : conditions) {
            allConditions +=
                    "(" + antibioticsConditions.getWatery() + "," +
                            antibioticsConditions.getBloody() + "," +
                            antibioticsConditions.getDehydration() + "," +
                            antibioticsConditions.getMalnutrition() + "," +
                            antibioticsConditions.getMin_age() + "," +
                            antibioticsConditions.getMax_age() + "," +
                            antibioticsConditions.getAntibiotic_group() + "),";
        }
        allConditions = allConditions.substring(0, allConditions.length() - 1) + ";";
        return allConditions;
    }

    /**
     * Name, dosage text and category are escaped and wrapped in single quotes; id, rate and
     * safety_measure are written bare, in the column order saveRemoteData lists for
     * antibiotics_meta_data.
     */
    private String getMetaDataValues(List<AntibioticMetaData> metaDataList) {
        String metaDatas = "";
        for (AntibioticMetaData antibioticMetaData : metaDataList) {
            metaDatas += "('" + escape(antibioticMetaData.getAntibiotic_name()) + "','" +
                    escape(antibioticMetaData.getDosage_text()) + "'," +
                    antibioticMetaData.getAntibiotic_id() + "," +
                    antibioticMetaData.getAntibiotic_rate() + ",'" +
                    escape(antibioticMetaData.getAntibiotic_category()) + "'," +
                    antibioticMetaData.getSafety_measure() + "),";
        }
        metaDatas = metaDatas.substring(0, metaDatas.length() - 1) + ";";
        return metaDatas;
    }

    /**
     * Writes antibioticnationmapping before antibioticsconditions to match its INSERT column list;
     * trimming and empty-list behaviour are the same as getConditionValues.
     */
    private String getManyToManyValues(List<AntibioticGroupNationManyToMany> manyToManies) {
        String manyToManyValues = "";
        for (AntibioticGroupNationManyToMany antibioticGroupNationManyToMany : manyToManies) {
            manyToManyValues +=
                    "(" + antibioticGroupNationManyToMany.getAntibioticnationmapping() + "," +
                            antibioticGroupNationManyToMany.getAntibioticsconditions() + "),";
        }
        manyToManyValues = manyToManyValues.substring(0, manyToManyValues.length() - 1) + ";";
        return manyToManyValues;
    }

    /**
     * Only nation is quoted and escaped; the values follow the INSERT order nation, dosage_order,
     * self_id, antibiotic.
     */
    private String getNationMappingValues(List<AntibioticNationMapping> nationMappings) {
        String nationMapping = "";
        for (AntibioticNationMapping antibioticNationMapping : nationMappings) {
            nationMapping +=
                    "('" + escape(antibioticNationMapping.getNation()) + "'," +
                            antibioticNationMapping.getDosage_order() + "," +
                            antibioticNationMapping.getSelf_id() + "," +
                            antibioticNationMapping.getAntibiotic() + "),";
        }
        nationMapping = nationMapping.substring(0, nationMapping.length() - 1) + ";";
        return nationMapping;
    }

    /**
     * Returns the antibiotics whose stored conditions fit the patient, ordered by dosage_order
     * then name. The watery and bloody inputs are compared with 1, and dehydration may be raised
     * before matching. The adjusted values are bound as query arguments, so the region text never
     * becomes part of the SQL itself.
     */
    public List<AntibioticMetaData> queryCalculation(int isBloodyWatery, int isWatery, int isbloody, int dehydration, boolean isMalNourished, int ageInMonths, int currentService) {
        sqLiteDatabase = mHelper.getReadableDatabase();
        String antibioticRegion = "";
        String antibioticRegionHaiti = "haiti";
        String antibioticRegionBangladesh = "bangladesh";

        // Dehydration status 2 is raised to 3 in these cases
        if (!isMalNourished && SettingsUtils.getAcuteWaterySeverity() == 3 && ageInMonths < 2 && dehydration == 2) {
            dehydration = 3;
        }
        if (!isMalNourished && SettingsUtils.getAcuteWaterySeverity() == 2 && dehydration == 2) {
            dehydration = 3;
        }

        // Watery together with bloody-watery forces level 3 whatever the checks above produced.
        if (isWatery == 1 && isBloodyWatery == 1) {
            dehydration = 3;
        }

        // For the Dhaka service, ages 5 to 7 months are shifted down by two before matching, so 6
        // months is matched as 4; other ages are unchanged.
        if(currentService == OutputService.DHAKA_SERVICE && ageInMonths >=5 && ageInMonths <=7 ){
            ageInMonths -= 2;
        }

        // Malnutrition becomes 1 when malnourished and 2 otherwise, the values compared with
        // Cond.malnutrition, where 0 matches either.
        int mal_nutrituion = 2;
        if (isMalNourished) {
            mal_nutrituion = 1;
        }
        // Setting 4 selects haiti and 1 selects bangladesh; any other value leaves the region as
        // the empty string, so only nation rows that are also empty can match.
        switch (SettingsUtils.getAcuteWatery()) {
            case 4:
                antibioticRegion = antibioticRegionHaiti;
                break;
            case 1:
                antibioticRegion = antibioticRegionBangladesh;
                break;
        }

        // Bloody cases in patients who are not malnourished override the region from the bloody
        // diarrhoea setting: 2 gives haiti and any other value gives bangladesh.
        if (isbloody == 1 && mal_nutrituion == 2) {
            if (SettingsUtils.getBloodyDiarrhoeaAntibiotic() != 2)
                antibioticRegion = antibioticRegionBangladesh;
            else
                antibioticRegion = antibioticRegionHaiti;

        }

        // Joins conditions to the group map on antibiotic_group, the group map to the nation map
        // on self_id, and the nation map to metadata on antibiotic_id. DISTINCT applies to all six
        // selected columns, so an antibiotic reached through several matching paths appears once
        // when its fields agree.
        String selectString = "SELECT distinct(Metadata.antibiotic_rate)," +
                "Metadata.safety_measure," +
                "Metadata.dosage_text," +
                "Metadata.antibiotic_id," +
                "Metadata.antibiotic_category," +
                "Metadata.antibiotic_name FROM antibiotics_conditions as Cond, " +
                "antibiotics_many_to_many as GroupMap, " +
                "antibiotics_nation_mapping as NationMap, " +
                "antibiotics_meta_data as Metadata " +
                "where Cond.antibiotic_group = GroupMap.antibioticsconditions " +
                "and GroupMap.antibioticnationmapping = NationMap.self_id " +
                "and NationMap.antibiotic = Metadata.antibiotic_id " +
                "and (Cond.watery = ? or Cond.watery = 0) " +
                "and (Cond.bloody = +? or Cond.bloody = 0) " +
                "and (Cond.malnutrition = ? or Cond.malnutrition = 0) " +
                "and (Cond.dehydration = ? or Cond.dehydration = 0) " +
                "and (? >= Cond.min_age and ? < Cond.max_age) " +
                "and (NationMap.nation = lower(?) or NationMap.nation = lower(''))" +
                "order by NationMap.dosage_order, Metadata.antibiotic_name;";
        // Arguments follow the placeholders in order; age is passed twice, once for each bound of
        // the range test.
        String args[] = {isWatery + "", isbloody + "", mal_nutrituion + "", dehydration + "", ageInMonths + "", ageInMonths + "", antibioticRegion};
        Cursor cursor = sqLiteDatabase.rawQuery(selectString, args);

        List<AntibioticMetaData> antibioticMetaDatas = getListFromCursor(cursor);
        cursor.close();
        return antibioticMetaDatas;
    }

    /**
     * Builds one AntibioticMetaData per row starting from the first row; a null or empty cursor
     * yields an empty list, and the cursor is closed before returning.
     */
    private List<AntibioticMetaData> getListFromCursor(Cursor cursor) {
        List<AntibioticMetaData> metaDatas = new ArrayList<>();
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                do {
                    AntibioticMetaData metaData = fromCursor(cursor);
                    metaDatas.add(metaData);
                } while (cursor.moveToNext());
            }
        }
        if (null != cursor)
            cursor.close();
        return metaDatas;
    }

    /**
     * Looks each column up by name, so renaming or aliasing a selected column in queryCalculation
     * needs the same change here.
     */
    private AntibioticMetaData fromCursor(Cursor cursor) {
        AntibioticMetaData metaData = new AntibioticMetaData();
        metaData.setAntibiotic_name(cursor.getString(cursor.getColumnIndex("antibiotic_name")));
        metaData.setAntibiotic_rate(cursor.getFloat(cursor.getColumnIndex("antibiotic_rate")));
        metaData.setDosage_text(cursor.getString(cursor.getColumnIndex("dosage_text")));
        metaData.setAntibiotic_category(cursor.getString(cursor.getColumnIndex("antibiotic_category")));
        metaData.setSafety_measure(cursor.getInt(cursor.getColumnIndex("safety_measure")));
        metaData.setAntibiotic_id(cursor.getInt(cursor.getColumnIndex("antibiotic_id")));
        return metaData;
    }

    /**
     * Empties all four tables without dropping them; saveRemoteData calls it inside its
     * transaction, so the deletes only last if the inserts that follow succeed.
     */
    private void clearData() {
        sqLiteDatabase = mHelper.getWritableDatabase();
        sqLiteDatabase.execSQL("DELETE FROM antibiotics_conditions");
        sqLiteDatabase.execSQL("DELETE FROM antibiotics_many_to_many");
        sqLiteDatabase.execSQL("DELETE FROM antibiotics_nation_mapping");
        sqLiteDatabase.execSQL("DELETE FROM antibiotics_meta_data");
    }

    /**
     * Returns true when at least one of the four tables has no rows, so a partly filled set counts
     * as empty; rows are counted by running a full SELECT * on each table.
     */
    public boolean areTablesEmpty() {
        boolean isEmpty = false;
        sqLiteDatabase = mHelper.getReadableDatabase();
        Cursor cursor1 = sqLiteDatabase.rawQuery("SELECT * FROM antibiotics_conditions", new String[]{});
        Cursor cursor2 = sqLiteDatabase.rawQuery("SELECT * FROM antibiotics_many_to_many", new String[]{});
        Cursor cursor3 = sqLiteDatabase.rawQuery("SELECT * FROM antibiotics_nation_mapping", new String[]{});
        Cursor cursor4 = sqLiteDatabase.rawQuery("SELECT * FROM antibiotics_meta_data", new String[]{});
        if (cursor1.getCount() == 0 ||
                cursor2.getCount() == 0 ||
                cursor3.getCount() == 0 ||
                cursor4.getCount() == 0) {
            isEmpty = true;
        }
        cursor1.close();
        cursor2.close();
        cursor3.close();
        cursor4.close();
        return isEmpty;
    }
}
