/*
 * Classifies a place from its type strings into one of a fixed set of categories, each with a
 * canonical type string and a marker icon. getMainType parses every string with getPlaceType,
 * drops unrecognised ones and picks the constant declared earliest, so declaration order is the
 * priority order.
 */
package belnolor.belnolor.trip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import belnolor.belnolor.R;

public enum PlaceType {
    AIRPORT,
    HOSPITAL,
    TRAINSTATION,
    SUBWAYSTATION,
    BUSSTATION,
    TRANSITSTATION,
    TAXISTAND,
    CARRENTAL,
    ESTABLISHMENT; //ESTABLISHMENT is the default type (if none of the others types are detected)

    public static PlaceType getPlaceType(String placeTypeString) {
        // Most names are accepted both bare and wrapped in brackets, but light_rail_station
        // matches only bracketed and establishment only bare; anything unlisted returns null, and
        // a null argument throws NullPointerException from the String switch.
        switch (placeTypeString) {
            case "[airport]":
            case "airport":
                return AIRPORT;
            case "[hospital]":
            case "hospital":
                return HOSPITAL;
            case "[train_station]":
            case "train_station":
                return TRAINSTATION;
            case "[subway_station]":
            case "[light_rail_station]":
            case "subway_station":
                return SUBWAYSTATION;
            case "[bus_station]":
            case "bus_station":
                return BUSSTATION;
            case "[transit_station]":
            case "transit_station":
                return TRANSITSTATION;
            case "taxi_stand":
            case "[taxi_stand]":
                return TAXISTAND;
            case "[car_rental]":
            case "[car_dealer]":
            case "car_dealer":
            case "car_rental":
                return CARRENTAL;
            case "establishment":
                return ESTABLISHMENT;
            default:
                return null;
        }
    }

    @Override
    public String toString() {
        // Every constant maps back to itself through getPlaceType; CARRENTAL yields car_dealer,
        // which getPlaceType also maps to CARRENTAL.
        switch (this) {
            case AIRPORT:
                return "airport";
            case HOSPITAL:
                return "hospital";
            case TRAINSTATION:
                return "train_station";
            case SUBWAYSTATION:
                return "subway_station";
            case BUSSTATION:
                return "bus_station";
            case TRANSITSTATION:
                return "transit_station";
            case TAXISTAND:
                return "taxi_stand";
            case CARRENTAL:
                return "car_dealer";
            default:
                return "establishment";
        }
    }

    public int getPlaceResourceId(){
        // TAXISTAND, CARRENTAL and ESTABLISHMENT have no icon of their own and fall through to the
        // generic pin.
        switch(this){
            case AIRPORT: return R.mipmap.airport_blue;
            case HOSPITAL: return R.mipmap.hospital_blue;
            case TRAINSTATION: return R.mipmap.train_blue;
            case SUBWAYSTATION: return R.mipmap.metro_blue;
            case BUSSTATION: return R.mipmap.bus_blue;
            case TRANSITSTATION: return R.mipmap.stop_blue;
            default:;
        }
        return R.mipmap.pin_dark_purple;
    }

    public static PlaceType getMainType(List<String> types) {

        List<PlaceType> typesList = new ArrayList<>();
        // getPlaceType runs twice per string; a null list throws NullPointerException in the loop.
        for (String type : types) {
            if (getPlaceType(type) != null)
                typesList.add(getPlaceType(type));
        }
        //sort the types by the ordinals of the enum specified in the beginning of this class,
        //so that the types declared first take priority
        Collections.sort(typesList, (PlaceType placeType1, PlaceType placeType2) -> Integer.compare(placeType1.ordinal(), placeType2.ordinal()));

        // For example ["bus_station", "airport"] gives AIRPORT, while an empty list or one holding
        // only unknown strings gives ESTABLISHMENT.
        PlaceType mainType = typesList.size() > 0 ? typesList.get(0) : null;
        return mainType != null ? mainType : PlaceType.ESTABLISHMENT;
    }
}
