/*
 * Carries one crew's position, car and driver data as values, compared by id alone. The only logic
 * is in treating (0, 0) as no location, and in keeping the key points as one LinkedList exposed as
 * a Queue whose head is the next point. The copy constructor gives the copy a key point list of
 * its own, while the other fields are copied as they are.
 */
package ru.zenrenix.taxophone.provider.crews_provider.models;

import java.util.LinkedList;
import java.util.Queue;

import ru.zenrenix.taxophone.R;

/**
 * A crew of the taxi service: the car, the driver and where the crew is. The key points are the
 * route of the crew still to be shown on the map, in the order they are driven. Two crews are the
 * same when their ids are equal.
 */
public class Crew {

    /**
     * This is 0 when the crew is built with the no-argument constructor. equals and hashCode rest
     * on it alone, so calling setId on a crew held in a HashSet or used as a map key leaves it
     * under its old hash.
     */
    private int id;
    private int crewTypeId;
    private String name;
    /** "usual", "favorite" or "black" (the client's opinion of the crew) */
    private String status;
    private double latitude;
    private double longitude;
    /**
     * Starts empty, and no constructor leaves it null, but setKeyPoints can store null. hasRoute
     * and the copy constructor allow for that, while getKeyPoints and getRouteQueue then return
     * null.
     */
    private LinkedList<KeyPoint> keyPoints = new LinkedList<>();

    private String carInfo;
    private String carMark;
    private String carModel;
    private String carColor;
    private String carNumber;
    private String carType;
    private String crewNumber;
    private String crewPhotoUrl;
    private int seatsCount;

    private String driverName;
    private String firstName;
    private String lastName;
    private String driverPhone;
    private String phone;
    private String driverPhotoUrl;

    /** Minutes until the crew arrives */
    private int arrivalTime;
    private boolean favorite;
    /** The clients' rating of the crew, 0 when it has none */
    private double rating;

    public Crew() {
    }

    public Crew(int id) {
        this.id = id;
    }

    /**
     * The key points go into a new LinkedList holding the same KeyPoint objects, so taking points
     * off the copy's queue leaves the original's route as it was.
     */
    public Crew(Crew crew) {
        this.id = crew.id;
        this.crewTypeId = crew.crewTypeId;
        this.name = crew.name;
        this.status = crew.status;
        this.latitude = crew.latitude;
        this.longitude = crew.longitude;
        // A null list in the source becomes an empty one, so the copy always starts with a list.
        this.keyPoints = crew.keyPoints != null ? new LinkedList<>(crew.keyPoints) : new LinkedList<>();
        this.carInfo = crew.carInfo;
        this.carMark = crew.carMark;
        this.carModel = crew.carModel;
        this.carColor = crew.carColor;
        this.carNumber = crew.carNumber;
        this.carType = crew.carType;
        this.crewNumber = crew.crewNumber;
        this.crewPhotoUrl = crew.crewPhotoUrl;
        this.seatsCount = crew.seatsCount;
        this.driverName = crew.driverName;
        this.firstName = crew.firstName;
        this.lastName = crew.lastName;
        this.driverPhone = crew.driverPhone;
        this.phone = crew.phone;
        this.driverPhotoUrl = crew.driverPhotoUrl;
        this.arrivalTime = crew.arrivalTime;
        this.favorite = crew.favorite;
        this.rating = crew.rating;
    }

    /** The drawable shown for a driver with no photo */
    public static int getDefaultDriverIcon() {
        return R.drawable.ic_driver;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCrewTypeId() {
        return crewTypeId;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /** (0, 0) counts as no location */
    public boolean hasLocation() {
        // Either coordinate being non-zero is enough: latitude 0 with longitude 37.6 counts as a
        // location, and only exactly 0.0 for both does not.
        return latitude != 0 || longitude != 0;
    }

    public boolean hasCoordinates() {
        return hasLocation();
    }

    /**
     * Hands out the crew's own list as a Queue, so poll() on it removes the point from this crew.
     */
    public Queue<KeyPoint> getKeyPoints() {
        return keyPoints;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show in this crew's route.
     */
    public void setKeyPoints(LinkedList<KeyPoint> keyPoints) {
        this.keyPoints = keyPoints;
    }

    public Queue<KeyPoint> getRouteQueue() {
        return keyPoints;
    }

    /**
     * Unlike setKeyPoints, copies the queue into a new LinkedList; a null queue makes the
     * LinkedList constructor throw NullPointerException.
     */
    public void setRouteQueue(Queue<KeyPoint> routeQueue) {
        this.keyPoints = new LinkedList<>(routeQueue);
    }

    public boolean hasRoute() {
        return keyPoints != null && !keyPoints.isEmpty();
    }

    public String getCarInfo() {
        return carInfo;
    }

    public void setCarInfo(String carInfo) {
        this.carInfo = carInfo;
    }

    public String getCarMark() {
        return carMark;
    }

    public String getCarModel() {
        return carModel;
    }

    public String getCarColor() {
        return carColor;
    }

    public String getCarNumber() {
        return carNumber;
    }

    public String getCarType() {
        return carType;
    }

    public String getCrewNumber() {
        return crewNumber;
    }

    public String getCrewPhotoUrl() {
        return crewPhotoUrl;
    }

    public int getSeatsCount() {
        return seatsCount;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getDriverPhone() {
        return driverPhone;
    }

    public String getPhone() {
        return phone;
    }

    public String getDriverPhotoUrl() {
        return driverPhotoUrl;
    }

    public int getArrivalTime() {
        return arrivalTime;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public double getRating() {
        return rating;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Crew)) return false;
        // Only the id counts, so a copy made with the copy constructor, or the same crew after a
        // position change, equals the original.
        return id == ((Crew) o).id;
    }

    @Override
    public int hashCode() {
        // The id itself is the hash, in line with equals.
        return id;
    }
}
