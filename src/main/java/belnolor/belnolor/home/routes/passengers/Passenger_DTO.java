package belnolor.belnolor.home.routes.passengers;

/**
 * A passenger row of the passengers list: a label ("User", "Passenger 2", or empty) and an age.
 */
public class Passenger_DTO {
    private String description;
    private int age;

    public Passenger_DTO(String description, int age) {
        this.description = description;
        this.age = age;
    }

    public String getDescription() {
        return description;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }
}
