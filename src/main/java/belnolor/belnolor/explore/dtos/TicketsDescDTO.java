package belnolor.belnolor.explore.dtos;

/**
 * One group of tickets of a booked activity: how many, a price (or grouping) label and the
 * passenger type they are for.
 */
public class TicketsDescDTO {
    private int num;
    private String price;
    private String desc;

    public TicketsDescDTO(int num, String price, String desc) {
        this.num = num;
        this.price = price;
        this.desc = desc;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public String getPrice() {
        return price;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
