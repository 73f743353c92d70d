package com.quatelin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatelin.JSON.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BeanUtils builds on the platform's org.json, so this runs under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class BeanUtilsTest {
	public static class Address {
		public String getCity() {
			return "Oslo";
		}
	}

	public static class Person {
		private String name;
		private int age;
		private short rank;
		private double weight;
		private Float height;

		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public int getAge() { return age; }
		public void setAge(int age) { this.age = age; }
		public short getRank() { return rank; }
		public void setRank(short rank) { this.rank = rank; }
		public double getWeight() { return weight; }
		public void setWeight(double weight) { this.weight = weight; }
		public Float getHeight() { return height; }
		public void setHeight(Float height) { this.height = height; }
		public int[] getScores() { return new int[] { 3, 4 }; }
		@BeanUtils.AsJSONObject
		public Address getAddress() { return new Address(); }
		@BeanUtils.BeanTransient
		public String getSecret() { return "hidden"; }
	}

	@Test
	public void beanGoesToJsonTextAndBack() throws Exception {
		Person p = new Person();
		p.setName("Ann");
		p.setAge(41);
		p.setRank((short) 2);
		p.setWeight(70.0);
		p.setHeight(180f);

		JSONObject json = new JSONObject(BeanUtils.beanToJSON(p).toString());
		assertEquals("Oslo", json.getJSONObject("address").getString("city"));
		assertEquals(4, json.getJSONArray("scores").getInt(1));
		assertFalse(json.has("secret"));
		assertFalse(json.has("class"));

		Person back = new Person();
		BeanUtils.jsonToBean(json, back);
		assertEquals("Ann", back.getName());
		assertEquals(41, back.getAge());
		assertEquals(2, back.getRank());
		assertEquals(70.0, back.getWeight(), 0);
		assertEquals(180f, back.getHeight(), 0);
		assertTrue(BeanUtils.introspectBean(p).contains("getWeight"));
	}
}
