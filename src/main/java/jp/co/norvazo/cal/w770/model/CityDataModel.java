/*
 * Describes one city (id, name, time zone id, coordinates, country and level) with plain getters
 * and setters. getList loads every row of CityDB.csv from the app's files directory into a new
 * list, so the file must be there before the call. If the file cannot be opened or read, the
 * IOException is printed and the rows read so far, possibly none, are returned.
 */
package jp.co.norvazo.cal.w770.model;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import jp.co.norvazo.cal.w770.WatchAppApplication;

/**
 * 都市情報(CityDB)
 */
public class CityDataModel {
    int cityId;
    String cityName;
    String timeZoneId;
    int cityLevel;
    double latitude;
    double longitude;
    String countryName;
    
    public int getCityId() {
		return cityId;
	}
	public void setCityId(int cityId) {
		this.cityId = cityId;
	}
	public int getCityLevel() {
		return cityLevel;
	}
	public void setCityLevel(int cityLevel) {
		this.cityLevel = cityLevel;
	}
	public String getCityName() {
		return cityName;
	}
	public void setCityName(String cityName) {
		this.cityName = cityName;
	}
	public String getCountryName() {
		return countryName;
	}
	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}
	public double getLatitude() {
		return latitude;
	}
	/**
	 * Takes a float and widens it into the double field, so values set here carry only float
	 * precision, unlike values parsed in getList. setLongitude works the same way.
	 */
	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}
	public String getTimeZoneId() {
		return timeZoneId;
	}
	public void setTimeZoneId(String timeZoneId) {
		this.timeZoneId = timeZoneId;
	}



	/**
     * CSVデータを取得する
     * @param context context
     * @return 都市情報リスト
     */
    public static ArrayList<CityDataModel> getList(Context context){
        FileInputStream is = null;
        InputStreamReader isr;
        BufferedReader reader;

        ArrayList<CityDataModel> list = new ArrayList<>();

        try {
            is = new FileInputStream(context.getFilesDir() + "/CityDB.csv");
            isr = new InputStreamReader(is);
            reader = new BufferedReader(isr);
            String text;
            while ((text = reader.readLine()) != null){
                // Lines starting with # are skipped.
                if(text.startsWith("#")) {
                    continue;
                }
                CityDataModel data = new CityDataModel();
                // Columns are positional: 0 id, 1 name, 2 time zone id, 3 latitude, 4 longitude, 5
                // country, 6 level. Reordering the CSV means changing these indexes.
                List<String> cityDatas =  WatchAppApplication.csvSplit(text);
                data.cityId = Integer.parseInt(cityDatas.get(0));
                data.cityName = cityDatas.get(1);
                data.timeZoneId = cityDatas.get(2);
                data.latitude = Double.parseDouble(cityDatas.get(3));
                data.longitude = Double.parseDouble(cityDatas.get(4));
                data.countryName = cityDatas.get(5);
                data.cityLevel = Integer.parseInt(cityDatas.get(6));
                list.add(data);
            }
            reader.close();
        } catch (MalformedURLException e){
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the underlying stream here releases it even when an exception ends reading
            // before reader.close runs.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }
}
