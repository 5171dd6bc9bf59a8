/*
 * Holds the current customer's identity-card data in static fields shared across the app until
 * clear() resets them. Raw name and address strings keep their parts separated by '#', and the
 * getters split them by position through parseHash. Dates are stored as eight digits and formatted
 * by formatdate. setPhotoIdCard stores the card image and builds a consent filename from the given
 * number and the current time.
 */
package com.obvoto.magicporting.dao;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.obvoto.magicporting.manager.Jug;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ProfileCustomer {
    private static String TAG = "ProfileCustomer";

    /**
     * Set only by setPhotoIdCard, so it stays "" until an image is stored.
     */
    private static String consentFilename = "";

    public static String idcard = "";
    public static String raw_name_th = "";
    public static String raw_name_en = "";
    public static String birthdate = "";
    public static String raw_address = "";
    public static String photo_id = "";
    public static String card_issue = "";
    public static String gender = "";
    public static String card_expire = "";
    public static String first_name = "";
    public static String last_name = "";
    public static byte[] photo = null;
    private static byte[] photo_idcard = null;
    public static boolean isInitial = false;

    /**
     * Resets every mutable field to "" or null and isInitial to false, so data from one customer
     * never carries over to the next.
     */
    public static void clear(){
        Jug.Log(TAG,"ProfileCustomer Cleared");
        consentFilename = "";
        idcard = "";
        raw_name_th = "";
        raw_name_en = "";
        birthdate = "";
        raw_address = "";
        photo_id = "";
        card_issue = "";
        card_expire = "";
        photo = null;
        photo_idcard = null;
        isInitial = false;
        first_name = "";
        last_name = "";
        gender = "";
    }

    public static void setPhotoIdCard(byte[] photoIdCard, String msisdn){
        // Locale.US keeps the timestamp digits ASCII whatever the device locale is; the stamp has
        // second resolution, so two calls within the same second for the same number give the same
        // name.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        String currentDateandTime = sdf.format(new Date());
        consentFilename = "Consent_"+msisdn+"_"+currentDateandTime+".jpg";
        photo_idcard = photoIdCard;
        Jug.Log(TAG,"setPhotoIdCard consentFilename:"+consentFilename);
    }

    public static String getConsentFilename(){
        return consentFilename;
    }

    /**
     * NO_WRAP produces one line with no line breaks; a missing photo gives "" instead of an
     * encoded value.
     */
    public static String getBase64Photo(){
        if(photo == null){
            return "";
        }
        return Base64.encodeToString(photo, Base64.NO_WRAP);
    }

    public static byte[] getByteArrayPhotoIdCard(){
        return photo_idcard;
    }

    public static Bitmap getBitmapPhotoIdCard(){
        return BitmapFactory.decodeByteArray(photo_idcard, 0, photo_idcard.length);
    }

    public static String getBirthDate(){
        return formatdate(birthdate);
    }

    public static String getBirthDate(String seperator){
        return formatdate(birthdate, seperator);
    }

    public static String getCardIssueDate(){
        return formatdate(card_issue);
    }

    public static String getCardIssueDate(String seperator){
        return formatdate(card_issue, seperator);
    }

    public static String getCardExpireDate(){
        return formatdate(card_expire);
    }

    public static String getCardExpireDate(String seperator){
        return formatdate(card_expire, seperator);
    }

    /**
     * Only the exact text "Male" maps to "M"; any other non-empty value maps to "F", and an empty
     * value maps to "U".
     */
    public static String getGender(){
        if(gender.isEmpty()){
            return "U";
        }else if(gender.contentEquals("Male")){
            return "M";
        }else{
            return "F";
        }
    }

    /**
     * Same mapping as getGender, but as codes, with "" instead of "U" for an empty gender.
     */
    public static String getGenderCode(){
        if(gender.isEmpty()){
            return "";
        }else if(gender.contentEquals("Male")){
            return "01";
        }else{
            return "02";
        }
    }

    /**
     * When raw_name_th has no title part, the separately set first_name and last_name fields are
     * used. Otherwise the Thai parts are joined, and the middle name adds a space only when
     * present, so there is no double space.
     */
    public static String getFullName(){
        String out = "";
        if(getTitle("th").isEmpty()){
            out = first_name +" "+last_name;
        }else{
            String middle = "";
            if(!getMiddleName("th").isEmpty()){
                middle = " " + getMiddleName("th");
            }
            out = getTitle("th")+" "+getFirstName("th")+(middle)+" "+getLastName("th");
        }
        return out;
    }

    public static String getTitle(String lang){
        if(lang.contentEquals("en")){
            return parseHash(raw_name_en, 0);
        }else{
            return parseHash(raw_name_th, 0);
        }
    }

    /**
     * Each of the three listed Thai titles yields "01"; any other title, including an empty one,
     * yields "".
     */
    public static String getTitleCode() {
        String title = getTitle("th");
        String code = "";
        if (title.contentEquals("นาย")) {
            code = "01";
        } else if (title.contentEquals("น.ส.")) {
            code = "01";
        } else if (title.contentEquals("นาง")) {
            code = "01";
        }
        return code;
    }

    public static String getFirstName(String lang){
        if(lang.contentEquals("en")){
            return parseHash(raw_name_en, 1);
        }else{
            return parseHash(raw_name_th, 1);
        }
    }

    public static String getMiddleName(String lang){
        if(lang.contentEquals("en")){
            return parseHash(raw_name_en, 2);
        }else{
            return parseHash(raw_name_th, 2);
        }
    }

    public static String getLastName(String lang){
        if(lang.contentEquals("en")){
            return parseHash(raw_name_en, 3);
        }else{
            return parseHash(raw_name_th, 3);
        }
    }

    public static boolean hasName(String lang){
        if(lang.contentEquals("en")){
            return !raw_name_en.isEmpty();
        }else{
            return !raw_name_th.isEmpty();
        }
    }

    public static String getAddressNo(){
        return parseHash(raw_address, 0);
    }

    public static String getAddressMoo(){
        return parseHash(raw_address, 1);
    }

    public static String getAddressTrok(){
        return parseHash(raw_address, 2);
    }

    public static String getAddressSoi(){
        return parseHash(raw_address, 3);
    }

    public static String getAddressRoad(){
        return parseHash(raw_address, 4);
    }

    public static String getAddressSubDistrict(){
        return parseHash(raw_address, 5);
    }

    public static String getAddressDistrict(){
        return parseHash(raw_address, 6);
    }

    public static String getAddressProvince(){
        return parseHash(raw_address, 7);
    }

    /**
     * Joins the non-empty address parts in order, from number to province, with single spaces, so
     * missing parts leave no extra spaces.
     */
    public static String getAddress(){
        String output = "";
        if(!getAddressNo().isEmpty()){
            output += (getAddressNo());
        }
        if(!getAddressMoo().isEmpty()){
            output += (" "+getAddressMoo());
        }
        if(!getAddressTrok().isEmpty()){
            output += (" "+getAddressTrok());
        }
        if(!getAddressSoi().isEmpty()){
            output += (" "+getAddressSoi());
        }
        if(!getAddressRoad().isEmpty()){
            output += (" "+getAddressRoad());
        }
        if(!getAddressSubDistrict().isEmpty()){
            output += (" "+getAddressSubDistrict());
        }
        if(!getAddressDistrict().isEmpty()){
            output += (" "+getAddressDistrict());
        }
        if(!getAddressProvince().isEmpty()){
            output += (" "+getAddressProvince());
        }
        return output;
    }

    public static boolean hasAddress(){
        return !raw_address.isEmpty();
    }

    /**
     * Splits on '#' and trims the part at the given index. String.split drops trailing empty
     * parts, so an index past the last non-empty part gives "". For example, "T#F##L" gives "" at
     * index 2 and "L" at index 3.
     */
    private static String parseHash(String value, int index){
        String[] temp = value.split("#");
        if(temp.length > index){
            return temp[index].trim();
        }else{
            return "";
        }
    }
    private static String formatdate(String YYYMMDD){
        return formatdate(YYYMMDD, "-");
    }
    /**
     * Any input whose length is not 8 gives "". For "25400115" with "-", the year 2540 becomes
     * 1997, giving "1997-01-15".
     */
    private static String formatdate(String YYYMMDD, String seperator) {
        String out = "";
        if (YYYMMDD.length() == 8) {
            String year = YYYMMDD.substring(0, 4);
            String month = YYYMMDD.substring(4, 6);
            String date = YYYMMDD.substring(6, 8);
            // If the first four characters are not digits, Integer.parseInt throws
            // NumberFormatException, which is not caught here.
            int i_year = Integer.parseInt(year) - 543;
            year = i_year + seperator;
            out = year + month + seperator + date;
        }
        return out;
    }

    public static String getName(){
        return first_name+" "+last_name;
    }

    /**
     * Returns "01" when Jug.isNumeric accepts idcard, and "15" otherwise.
     */
    public static String getIdType() {
        String cardType = "";
        if (Jug.isNumeric(idcard)) {
            cardType = "01";
        } else {
            cardType = "15";
        }
        return cardType;
    }
}
