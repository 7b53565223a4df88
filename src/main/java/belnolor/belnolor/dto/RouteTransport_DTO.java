/*
 * Describes one transport used in a route: a vehicle type, a line and an operator flag. Equality
 * and hashing look only at three values: the operator flag, the vehicle type's
 * stringForBelnolorMeans() text and the name of the line's first agency. Two objects whose lines
 * differ elsewhere but share those values therefore count as equal, also as keys in hash-based
 * collections.
 */
package belnolor.belnolor.dto;

import java.util.Objects;

import belnolor.belnolor.routes.dto.RouteLine_DTO;
import belnolor.belnolor.routes.dto.RouteVehicle_DTO;

public class RouteTransport_DTO {
	private RouteVehicle_DTO.VehicleType vehicleType;
	private RouteLine_DTO line;
	private boolean isOperator;

	public RouteTransport_DTO(RouteVehicle_DTO.VehicleType vehicleType, RouteLine_DTO line, boolean isOperator) {
		this.vehicleType = vehicleType;
		this.line = line;
		this.isOperator = isOperator;
	}

	public RouteVehicle_DTO.VehicleType getVehicleType() {
		return vehicleType;
	}

	public void setVehicleType(RouteVehicle_DTO.VehicleType vehicleType) {
		this.vehicleType = vehicleType;
	}

	public RouteLine_DTO getLine() {
		return line;
	}

	public void setLine(RouteLine_DTO line) {
		this.line = line;
	}

	public boolean isOperator() {
		return isOperator;
	}

	public void setOperator(boolean operator) {
		isOperator = operator;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof RouteTransport_DTO))
			return false;

		RouteTransport_DTO comparedTransport = (RouteTransport_DTO) obj;

		// Both objects need a non-null vehicle type and line and at least one agency with a name.
		// A null line or an empty agency list throws instead of returning false.
		return isOperator() == comparedTransport.isOperator() &&
				getVehicleType().stringForBelnolorMeans().equals(comparedTransport.getVehicleType().stringForBelnolorMeans()) &&
				getLine().getAgencies().get(0).getName().equals(comparedTransport.getLine().getAgencies().get(0).getName());
	}

	/**
	 * Hashes exactly the three values that equals compares, so equal objects get equal hashes; the
	 * same non-null requirements apply.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(getVehicleType().stringForBelnolorMeans(), getLine().getAgencies().get(0).getName(), isOperator());
	}
}
