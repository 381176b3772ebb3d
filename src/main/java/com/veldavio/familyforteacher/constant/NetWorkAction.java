/*
 * Intent action string for network change broadcasts, matched in BaseActivity's receiver.
 */
package com.veldavio.familyforteacher.constant;

/**   
 * @Description: 服务通信的常量
 */  

public interface NetWorkAction {
	String NETWORKCHANGE = "networkChange";//网络连接的意图
}
