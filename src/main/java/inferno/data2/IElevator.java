package inferno.data2;

import inferno.sim.KB;

import java.util.List;

/** An elevator: the levels it serves and the level it discharges occupants to. */
public interface IElevator {
	String getName();

	void addLevel(ElevatorLevel level);

	/** called once all levels are added */
	void endInit();

	List<ElevatorLevel> getLevels();

	ANode getInitNode();

	/** the discharge room (lower deck's for a double deck elevator) */
	ANode getTargetNode();

	ANode getUpperTargetNode();

	ElevatorLevel getTargetLevel();

	ElevatorLevel getUpperTargetLevel();

	boolean isDoubleDeck();

	double getOpenTime();

	double getCloseDelay();

	double getSizeFactor();

	double getMaxDensity();

	double getCallDistance();

	/** occupants the elevator carries per trip */
	int getNominalLoad();

	List<Integer> getTopPriorityFloors();

	/** runs the elevator for one time step: serves calls, opens and closes its doors, carries riders */
	void update(KB kb, double dt);

	void setTopPriorityFloors(List<Integer> floorIds);
}
