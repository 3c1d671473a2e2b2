/*
 * A plain mutable holder of String fields that cover listing details, messaging, personal and
 * school data, and location. It has no logic. Every field starts null and keeps whatever a setter
 * last stored, and each getter returns it unchanged.
 */
package com.braravo.data;

public class UserRecord {

    /**
     * The no-argument constructor leaves all fields null, so records are filled one setter at a
     * time.
     */
    public UserRecord(){}

    public String getCategory(){return this.category;}
    public String getFaculty(){return this.faculty;}
    public String getTitle(){return this.title;}
    public String getDescription(){return this.description;}
    /**
     * Prices are kept as Strings, so any numeric parsing or formatting happens in the code that
     * reads them.
     */
    public String getActualPrice(){return this.actualPrice;}
    public String getSellingPrice(){return this.sellingPrice;}
    public String getStatus(){return this.status;}
    public String getPhoto(){return this.photo;}
    public String getAddress(){return this.address;}
    public String getCity(){return this.city;}
    /**
     * Dates and timestamps are held as text, and this class does not define or check their format.
     */
    public String getDate(){return this.date;}
    public String getUid(){return this.uid;}
    public String getBarcode(){return this.barcode;}
    public String getCreatedAt(){return this.createdAt;}
    public String getSenderName(){return this.senderName;}
    public String getMessage(){return this.message;}
    public String getIndexNumber(){return this.indexNumber;}
    public String getFullName(){return this.fullName;}
    public String getRegion(){return this.region;}
    public String getDistrict(){return this.district;}
    public String getSchool(){return this.school;}
    public String getTown(){return this.town;}
    public String getPhone(){return this.phone;}
    public String getFcmKey(){return this.fcmKey;}
    /**
     * Coordinates are a single String, with no separate latitude or longitude fields.
     */
    public String getLocationCoordinates(){return this.locationCoordinates;}
    /**
     * Stored as a String rather than a boolean, so callers compare its text.
     */
    public String getSupervised(){return this.supervised;}
    public void setCategory(String category){this.category=category;}
    public void setFaculty(String faculty){this.faculty=faculty;}
    public void setTitle(String title){this.title=title;}
    public void setActualPrice(String actualPrice){this.actualPrice=actualPrice;}
    public void setSellingPrice(String sellingPrice){this.sellingPrice=sellingPrice;}
    public void setStatus(String status){this.status=status;}
    public void setPhoto(String photo){this.photo=photo;}
    public void setAddress(String address){this.address=address;}
    public void setCity(String city){this.city=city;}
    public void setDate(String date){this.date=date;}
    public void setUid(String uid){this.uid=uid;}
    public void setBarcode(String barcode){this.barcode=barcode;}
    public void setCreatedAt(String createdAt){this.createdAt=createdAt;}
    public void setSenderName(String senderName){this.senderName=senderName;}
    public void setMessage(String message){this.message=message;}
    public void setIndexNumber(String indexNumber){this.indexNumber=indexNumber;}
    public void setFullName(String fullName){this.fullName=fullName;}
    public void setRegion(String region){this.region=region;}
    public void setDistrict(String district){this.district=district;}
    public void setSchool(String school){this.school=school;}
    public void setTown(String town){this.town=town;}
    public void setPhone(String phone){this.phone=phone;}
    public void setLocationCoordinates(String locationCoordinates){this.locationCoordinates=locationCoordinates;}
    /**
     * The setters do no validation, so null or empty values are stored as given.
     */
    public void setSupervised(String supervised){this.supervised=supervised;}

    /**
     * The fields are declared after the accessors, which Java allows; the order has no effect.
     */
    private String title;
    private String actualPrice;
    private String sellingPrice;
    private String city;
    private String category;
    private String date;
    private String barcode;
    private String faculty;
    private String uid;
    private String description;
    private String photo;
    private String status;
    private String address;
    private String createdAt;
    private String senderName;
    private String message;
    private String indexNumber;
    private String fullName;
    private String region;
    private String district;
    private String school;
    private String town;
    private String phone;
    private String fcmKey;
    private String locationCoordinates;
    private String supervised;

}
