/*
 * Holds one TeachingLocationBean for the whole process through a lazily created, synchronized
 * singleton. setInstance can replace the instance or clear it with null; the next getInstance then
 * builds a fresh one whose bean is null.
 */
package com.ixlatra.o2o.ta.handleorders;

public class TeachingLocationBeanModel {
	
	private static TeachingLocationBeanModel instance;
	private TeachingLocationBean bean;
	
	
	private TeachingLocationBeanModel(){}
	
	public synchronized static TeachingLocationBeanModel getInstance(){
		if(instance == null){
			instance = new TeachingLocationBeanModel();
		}
		
		return instance;
	}

	public TeachingLocationBean getBean() {
		return bean;
	}

	public void setBean(TeachingLocationBean bean) {
		this.bean = bean;
	}

	public static void setInstance(TeachingLocationBeanModel instance) {
		TeachingLocationBeanModel.instance = instance;
	}
	

}
