package com.braravo.data;

public class UserRecord {

    public UserRecord(){}

    public String getCategory(){return this.category;}
    public String getFaculty(){return this.faculty;}
    public String getTitle(){return this.title;}
    public String getDescription(){return this.description;}
    public String getActualPrice(){return this.actualPrice;}
    public String getSellingPrice(){return this.sellingPrice;}
    public String getStatus(){return this.status;}
    public String getPhoto(){return this.photo;}
    public String getAddress(){return this.address;}
    public String getCity(){return this.city;}
    public String getDate(){return this.date;}
    public String getUid(){return this.uid;}
    public String getBarcode(){return this.barcode;}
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

}
