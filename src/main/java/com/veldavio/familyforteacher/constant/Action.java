/*
 * Action strings sent in service messages to signal stop, finish, failure or update.
 */
package com.veldavio.familyforteacher.constant;

/**   
 * @Description: 服务通信的常量
 */  

public interface Action {
	String STOP = "stop";//停止
	String FINISH = "finish";//完成
	String FAIL = "fail";
	String UPDATE = "update";
}
