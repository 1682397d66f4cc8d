/*
 * Holds one sport record as plain ints: step, distance and calorie set through the constructor,
 * and a rate and a goal rate per measure that stay 0 until their setters run. No setter checks its
 * argument, so negative or out-of-range numbers are stored as given.
 */
package com.lanratra.ibraceletplus.oracom.utils;

public class SportHistoryItem {

	private int step;
	private int distance ;
	private int calorie;
	
	/**
	 * Nothing here derives these rates from step, distance or calorie; they hold only what a
	 * caller sets.
	 */
	private int stepRate ;
	private int distanceRate ;
	private int calorieRate ;
	
	private int stepGoalRate ;
	private int distanceGoalRate ;
	private int calorieGoalRate ;
	
	
	/**
	 * The constructor calls the setters rather than assigning fields, so a subclass that overrides
	 * them would run during construction.
	 */
	public SportHistoryItem(int step, int distance, int calorie) {
		super();
		this.setStep(step);
		this.setDistance(distance);
		this.setCalorie(calorie);
	}
	
	public int getStep() {
		return step;
	}
	public void setStep(int step) {
		this.step = step;
	}
	public int getDistance() {
		return distance;
	}
	public void setDistance(int distance) {
		this.distance = distance;
	}
	public int getCalorie() {
		return calorie;
	}
	public void setCalorie(int calorie) {
		this.calorie = calorie;
	}

	public int getStepRate() {
		return stepRate;
	}

	public void setStepRate(int stepRate) {
		this.stepRate = stepRate;
	}

	public int getDistanceRate() {
		return distanceRate;
	}

	public void setDistanceRate(int distanceRate) {
		this.distanceRate = distanceRate;
	}

	public int getCalorieRate() {
		return calorieRate;
	}

	public void setCalorieRate(int calorieRate) {
		this.calorieRate = calorieRate;
	}

	public int getStepGoalRate() {
		return stepGoalRate;
	}

	public void setStepGoalRate(int stepGoalRate) {
		this.stepGoalRate = stepGoalRate;
	}

	public int getDistanceGoalRate() {
		return distanceGoalRate;
	}

	public void setDistanceGoalRate(int distanceGoalRate) {
		this.distanceGoalRate = distanceGoalRate;
	}

	public int getCalorieGoalRate() {
		return calorieGoalRate;
	}

	public void setCalorieGoalRate(int calorieGoalRate) {
		this.calorieGoalRate = calorieGoalRate;
	}

}
