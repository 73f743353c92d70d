package com.quatelin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatelin.JSON.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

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
		private Long count;
		private Date born;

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
		public Long getCount() { return count; }
		public void setCount(Long count) { this.count = count; }
		public Date getBorn() { return born; }
		public void setBorn(Date born) { this.born = born; }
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
		p.setCount(5L); // a small whole number, read back as an Integer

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
		assertEquals(Long.valueOf(5), back.getCount());
		assertTrue(BeanUtils.introspectBean(p).contains("getWeight"));
	}

	@Test
	public void datesParseOnSeveralThreadsAtOnce() throws Exception {
		AtomicInteger wrong = new AtomicInteger();
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			Date date = new Date(1000000000000L * (t + 1));
			threads[t] = new Thread(() -> {
				for (int i = 0; i < 300; i++) {
					Person back = new Person();
					try {
						BeanUtils.jsonToBean(new JSONObject("{\"born\":\"" + date + "\"}"), back);
					} catch (Exception e) {
					}
					if (!date.equals(back.getBorn()))
						wrong.incrementAndGet();
				}
			});
			threads[t].start();
		}
		for (Thread t : threads)
			t.join();
		assertEquals(0, wrong.get());
	}
}
