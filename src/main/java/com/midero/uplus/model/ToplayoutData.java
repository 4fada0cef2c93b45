/*
 * Carries five summary figures: good and bad praise counts, a cost already held as text, a
 * person-time count and a flower count. All five are set together through the public constructor.
 */
package com.midero.uplus.model;

public class ToplayoutData{
	public int nicePraise;
	public String costs;
	public int badPraise;
	public int personTime;
	public int flowers;
	
	/**
	 * Private, so code outside this class can only build an instance through the five-argument
	 * constructor.
	 */
	@SuppressWarnings("unused")
	private ToplayoutData(){}
	
	/**
	 * Arguments run nicePraise, badPraise, costs, unlike the field order, so callers pass both
	 * praise ints before the cost string.
	 */
	public ToplayoutData(int nicePraise,int badPraise,String costs,int personTime,int flowers){
		this.nicePraise = nicePraise;
		this.costs = costs;
		this.badPraise = badPraise;
		this.personTime = personTime;
		this.flowers = flowers;
	}

	public int getNicePraise() {
		return nicePraise;
	}

	public void setNicePraise(int nicePraise) {
		this.nicePraise = nicePraise;
	}

	public String getCosts() {
		return costs;
	}

	public void setCosts(String costs) {
		this.costs = costs;
	}

	public int getBadPraise() {
		return badPraise;
	}

	public void setBadPraise(int badPraise) {
		this.badPraise = badPraise;
	}

	public int getPersonTime() {
		return personTime;
	}

	public void setPersonTime(int personTime) {
		this.personTime = personTime;
	}

	public int getFlowers() {
		return flowers;
	}

	public void setFlowers(int flowers) {
		this.flowers = flowers;
	}
	
}
