/*
 * Converts a list of integers to a JSON array string and back with Gson; for example, [1, 2, 3]
 * becomes "[1,2,3]".
 */
package com.vellenia.ledcontrol.ambient.data;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class ColorConverter {

    public List<Integer> stringToObject(String data){
        return new Gson().fromJson(data,new TypeToken<List<Integer>>() {}.getType());
    }

    public String objectToString(List<Integer> objects){
        Gson gson = new Gson();
        return gson.toJson(objects);
    }
}
