/*
 * Reads and writes single values in the private SharedPreferences file "settingsMessage". All
 * writes go to that file and are applied asynchronously. The int, string and float readers fall
 * back to a second file, "settings", when the key is absent from the first, but the boolean
 * readers do not. For a missing key, each reader returns either a fixed default (false or 0) or
 * null, depending on its variant.
 */
package ru.elvetec.gamelib;

import android.content.Context;
import android.content.SharedPreferences;

/*класс хранения опций*/
class SettingsStore {
   /**
    * вернет bolean null если нет
    */
   static Boolean readNullableBoolean(String key, Context ctx){
      // Returns null when the key is missing, so a caller can tell an unset option from a stored
      // false.
      boolean defValue=false;
      SharedPreferences settings=  ctx.getSharedPreferences("settingsMessage", Context.MODE_PRIVATE);
      if(settings.contains(key)){
         // contains is already known to be true here, so the result is the stored boolean, boxed;
         // a value of another type stored under the key makes getBoolean throw ClassCastException.
         return settings.contains(key) && settings.getBoolean(key, defValue)?Boolean.valueOf(true):Boolean.valueOf(false);
      }
      return null;
   }
   static void saveInt(String key, Context ctx,int value){
      SharedPreferences settings=ctx.getSharedPreferences("settingsMessage", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor=settings.edit();
      editor.putInt(key,value);
      // apply updates the in-memory values at once and writes to disk in the background, so a read
      // right after this call already sees the new value.
      editor.apply();
   }
   static void saveString(String key, Context ctx,String value){
      SharedPreferences settings=ctx.getSharedPreferences("settingsMessage", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor=settings.edit();
      editor.putString(key,value);
      editor.apply();
   }
   static void saveBoolean(String key, Context ctx,boolean value){
      SharedPreferences settingsData=ctx.getSharedPreferences("settingsMessage", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor=settingsData.edit();
      editor.putBoolean(key,value);
      editor.apply();
   }


   /**
    * Unlike readNullableBoolean, a missing key gives false, and the "settings" file is not
    * consulted.
    */
   static Boolean readBoolean(String key, Context ctx) {
      boolean defValue=false;
      SharedPreferences settings=  ctx.getSharedPreferences("settingsMessage", Context.MODE_PRIVATE);
      return settings.contains(key) ? settings.getBoolean(key, defValue) : defValue;
   }
   static int readInt(String key, Context ctx) {
      SharedPreferences settings=  ctx.getSharedPreferences("settingsMessage", Context.MODE_PRIVATE);
      // A value in "settingsMessage" wins, a key stored only in "settings" is read from there, and
      // a key in neither file gives 0.
      if(settings.contains(key)){
         return settings.getInt(key, 0);
      }
      //запасной вариант - файл "settings"
      settings=  ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
      return settings.contains(key) ? settings.getInt(key, 0) : 0;
   }
   /**
    * readNullableInt
    * @return null - if not set, otherwise value
    */
   static Integer readNullableInt(String key, Context ctx) {
      // Uses the same lookup order as readInt, but a key in neither file gives null instead of 0.
      SharedPreferences settings=  ctx.getSharedPreferences("settingsMessage", Context.MODE_PRIVATE);
      if(settings.contains(key)){
         return settings.getInt(key, 0);
      }
      //запасной вариант - файл "settings"
      settings=  ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
      return settings.contains(key) ? settings.getInt(key, 0) : null;
   }

   static String readString(String key, Context ctx) {
      SharedPreferences settings=  ctx.getSharedPreferences("settingsMessage", Context.MODE_PRIVATE);
      if(settings.contains(key)){
         return  settings.getString(key,null);
      }
      settings=  ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
      // Returns null when the key is in neither file.
      return settings.contains(key) ? settings.getString(key, null) : null;
   }

   static float readFloat(String key, Context ctx) {
      SharedPreferences settings=  ctx.getSharedPreferences("settingsMessage", Context.MODE_PRIVATE);
      if(settings.contains(key)){
         // Returns 0 for a key in neither file, which cannot be told apart from a stored 0.
         return  settings.getFloat(key,0);
      }
      settings=  ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
      return settings.contains(key) ? settings.getFloat(key, 0) : 0;
   }
}
