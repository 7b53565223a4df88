/*
 * Callbacks a host implements to receive a chosen main type with its crowd type, and leg index
 * changes.
 */
package belnolor.belnolor.home.trip.crowdSourcing;

import belnolor.belnolor.home.trip.crowdSourcing.CrowdSourcingType.MainType;
import belnolor.belnolor.home.trip.crowdSourcing.CrowdSourcingType.Type;

interface CrowdSourcingListener{
    void onClick(MainType type, Type crowd);
    void onLegChange(int index);
}
