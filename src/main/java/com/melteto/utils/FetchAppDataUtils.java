/*
 * Starts an antibiotics data download through VolleyRestClientUtil; on success the JSON body is
 * mapped with Jackson to AntibioticData and handed to AntibioticsProviderDao for saving, while a
 * parse failure or network error is only logged and nothing is saved.
 */
package com.melteto.utils;

import android.util.Log;

import com.android.volley.VolleyError;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melteto.models.antibiotic.AntibioticData;
import com.melteto.provider.dao.AntibioticsProviderDao;
import com.melteto.utils.net.VolleyRestClientUtil;

import java.io.IOException;

public class FetchAppDataUtils {

    private static final String FILE_NAME = "models.zip";


    public static void fetchData() {
        syncAntibioticsData();
    }

    private static void syncAntibioticsData() {

        // Results arrive through this listener; its pre and post hooks are left empty.
        VolleyRestClientUtil.fetchAntibioticsData(new VolleyRestClientUtil.IFetchAntibioticsListener() {
            @Override
            public void onPreExecute() {

            }

            @Override
            public void onPostExecute() {

            }

            @Override
            public void onSuccess(String response) {
                try {
                    ObjectMapper mapper = new ObjectMapper();
                    // A body that does not match AntibioticData raises an IOException, caught
                    // below, so nothing reaches the DAO.
                    AntibioticData antibioticData = mapper.readValue(response, AntibioticData.class);
                    AntibioticsProviderDao.getInstance().saveRemoteData(antibioticData);
                }catch (IOException ex) {
                    Log.d("AntibioticsData", "Unable to cast data " + ex.getMessage());
                }
            }

            @Override
            public void onError(VolleyError error) {
                Log.d("AntibioticsData", "Unable to fetch data " + error.getMessage());
            }
        });
    }

}
