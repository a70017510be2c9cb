/*
 * Runs the service's task, then sets its next alarm, and always clears the service's thread
 * reference afterwards, even on failure.
 */
package cn.sybedor.android.service.impl;

class ScheduleThread extends Thread {
	
	final KscScheduleService service;
	
	ScheduleThread(KscScheduleService service) {
		super();
		this.service = service;
	}
	
	@Override
	public void run() {
		try {
			service.executeTask();
			service.setNextAlarm();
		} finally {
			service.mScheduleThread = null;
		}
	}
}
