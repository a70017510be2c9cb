/*
 * Runs four worker threads over one shared queue of request strings, each either a file id or a
 * method call on the file system, and gives each thread its job by the suffix of its name.
 * postRequest puts a request at the head of the queue and, for a folder, first clears the queue
 * and then appends the folder's children. Thread #3 runs that newest request, #0 takes small files
 * and does timed housekeeping, #1 takes the queue head and #2 drives the uploader. Every queue
 * edit goes through queueLock, and every taken request ends in synchronize, which dispatches by
 * reflection.
 */
package cn.norvavio.livespace.fs;

import cn.norvavio.livespace.Switcher;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Data sync agent and task scheduler
 */
public class Synchronizer implements Runnable {
	DmFileSystem fileSystem;
	List<Thread> threads;
	/**
	 * Created lazily by whichever worker reaches run first; until then postRequest drops every
	 * request.
	 */
	volatile Vector<String> queue;
	Lock queueLock = new ReentrantLock();
	/**
	 * Once above 10, the next worker that checks it sleeps 150 seconds and then resets it to 0.
	 */
	int errorCounter;
	/**
	 * While true, every worker empties the queue on each cycle instead of working; postRequest
	 * sets it back to false.
	 */
	public boolean pauseFlag = false;
	volatile boolean restartCycle; // set at each login: thread #0 counts its cycles from 0 again

	/**
	 * The last request given to postRequest; thread #3 runs it only while it still sits at the
	 * queue head.
	 */
	private String currentRequest;

	/**
	 * All four threads share this Runnable and its fields, and run relies on the names ending in
	 * #0 to #3 to give each thread its role.
	 */
	public void initWithFileSystem(DmFileSystem pFileSys) {
		this.errorCounter = 0;
		this.fileSystem = pFileSys;
		this.threads = new ArrayList<Thread>();

		for (int i = 0; i < 4; i++) {
			Thread t1 = new Thread(this);
			t1.setName("Synchronizer #" + i);
			this.threads.add(t1);
		}
		for (Thread t : threads) {
			t.start();
		}
	}

	/**
	 * Each worker polls every 500 ms and skips the cycle while paused, forced offline or logged
	 * out; only #0 tries to log in again.
	 */
	public void run() {
		queueLock.lock();
		if (queue == null) {
			queue = new Vector<String>();
		}
		queueLock.unlock();
		String name;
		Thread current = Thread.currentThread();
		name = current.getName();
		
		// Thread #0 seeds the queue once with the home folder, plus the two share folders when
		// Switcher.XGA is set.
		if (name != null && name.endsWith("#0")
				&& fileSystem.enableAutoSynchronizer) {
			requestUpdate(fileSystem.getHomeId());
			if (Switcher.XGA) {
				requestUpdate(fileSystem.getShareOutId());
				requestUpdate(fileSystem.getShareInId());
			}
		}
		// Starts at -1 so the first counted cycle is 0, which makes thread0Task run its
		// housekeeping at once.
		int nRunCycle = -1;
		while (true) {
			try {
				Thread.sleep(500);
			} catch (Exception exp) {
			}

			if (pauseFlag) {
				clearQueue();
				continue;
			}
			if (fileSystem.forceOffline)
				continue;
			if (name != null && name.endsWith("#0") && !fileSystem.isRealLoggedIn()) {
				fileSystem.loginHelper(fileSystem.getName(), fileSystem.getPassword());
			}
			if (!fileSystem.isRealLoggedIn() || queue == null)
				continue;

			// After each login the count restarts, so that housekeeping runs again on the next
			// cycle.
			if (restartCycle && name != null && name.endsWith("#0")) {
				restartCycle = false;
				nRunCycle = -1;
			}
			nRunCycle++;
			if (errorCounter > 10) {
				try {
					Thread.sleep(1000 * 150);
				} catch (Exception exp) {
				}
				errorCounter = 0;
			}
			if (name != null && name.endsWith("#0") && fileSystem.isRealLoggedIn()) {
				thread0Task(nRunCycle);
			}
			if (name != null && name.endsWith("#2") && fileSystem.isRealLoggedIn()) {
				fileSystem.uploader.uploadOneFile();
				continue;
			}
			if (name != null && name.endsWith("#3")) {
				// The lock stays held while synchronize runs, so no other worker can take from or
				// post to the queue until this request is done.
				queueLock.lock();
				if (currentRequest != null && queue.size() > 0
						&& queue.get(0).equals(currentRequest)) {
					queue.remove(0);
					synchronize(currentRequest);
				}
				queueLock.unlock();
				continue;
			}

			String headItem = null;
			queueLock.lock();
			// #0 scans the whole queue for the first known file under 200 KiB (204800 bytes) and
			// takes nothing if none is found; folders and larger files are left to #1, which takes
			// the head.
			if (name != null && name.endsWith("#0")) {
				for (int i = 0; i < queue.size(); i++) {
					String aFileId = queue.get(i);
					DirEntry entry = fileSystem.getItemInfo(aFileId);
					if (entry != null && entry.type == FileType.FILE 
							&& entry.size < 200 * 1024) {
						headItem = aFileId;
						queue.remove(i);
						break;
					}
				}
			} else if (queue.size() > 0) {
				headItem = queue.get(0);
				queue.remove(0);
			}
			queueLock.unlock();
            
			if (headItem != null) {
				synchronize(headItem);
			}
		}
	}

	/**
	 * For a string such as x:42, with the colon not first, it first calls the public method
	 * x(String) with 42. If that is not found or throws, it tries a public no-argument method
	 * named x:42. If that also fails, updateItem gets x:42 as a file id.
	 */
	public void synchronize(String requestString) {
		if (fileSystem.forceOffline)
			return;
		int pos = requestString.indexOf(":");
		if (pos > 0) {
			String func = requestString.substring(0, pos);
			String arg = requestString.substring(pos + 1);

			try {
				Method echoMethod = fileSystem.getClass().getMethod(func,
						String.class);
				if (echoMethod != null) {
					echoMethod.invoke(fileSystem, arg);
					return;
				}
			} catch (Exception e1) {
			}
		}
		try {
			Method echoMethod = fileSystem.getClass().getMethod(requestString);
			if (echoMethod != null) {
				echoMethod.invoke(fileSystem);
				return;
			}
		} catch (Exception e1) {
		}
		String fileId = requestString;
		fileSystem.updateItem(fileId);
	}

	/**
	 * With 500 ms sleeps, 255 cycles take at least about 2 minutes, 200 at least 100 seconds and
	 * 600 at least 5 minutes; cycle 0 runs the first two tasks but not the session save.
	 */
	public void thread0Task(int nRunCycle) {
		if (nRunCycle % 255 == 0
				&& fileSystem.enableAutoSynchronizer
				&& Switcher.XGA) {
			fileSystem.updateHome();
		}
		if (nRunCycle % 200 == 0
				&& fileSystem.enableAutoSynchronizer) {
			fileSystem.updateSpaceInfo();
		}

		//freshen session
		if (nRunCycle != 0 && nRunCycle % 600 == 0) {
			fileSystem.saveSession();
		}
	}

	/**
	 * Appends each known child that is not already queued behind the current queue: every folder,
	 * but files only within the size bounds. The queue must already exist.
	 */
	public void fillQueueWithDirectory(DirEntry entry) {
		if (!fileSystem.enableAutoSynchronizer)
			return;
		List<String> children = entry.children;
		queueLock.lock();
		for (String childId : children) {
			DirEntry itemInfo = fileSystem.getItemInfo(childId);
			if (itemInfo != null && !isInQueue(childId)) {
				if (itemInfo.type == FileType.FILE) {
					boolean bUpdate = false;
					// Auto-update formats qualify below 10 MiB (10485760 bytes), other files only
					// between 40 KiB (40960) and 5 MiB (5242880), both bounds excluded, so a 30
					// KiB file of another format is skipped.
					if (fileSystem.isAutoUpdateFormat(itemInfo)
							&& itemInfo.size < 1024 * 1024 * 10) {
						bUpdate = true;
					} else if (itemInfo.size > 1024 * 40 && itemInfo.size < 1024 * 1024 * 5) {
						bUpdate = true;
					}
					if (bUpdate) {
						queue.add(childId);
					}
				} else if (itemInfo.type == FileType.FOLDER) {
					queue.add(childId);
				}
			}
		}
		queueLock.unlock();
	}

	/**
	 * Takes no lock itself; its caller fillQueueWithDirectory already holds queueLock.
	 */
	boolean isInQueue(String fileId) {
		boolean bResult;
		bResult = false;
		if (queue.contains(fileId)) {
			bResult = true;
		}
		return bResult;
	}

	public void requestUpdate(String fileId) {
		postRequest(fileId);
	}

	public void clearQueue() {
		queueLock.lock();
		queue.clear();
		queueLock.unlock();
	}

	/**
	 * Posting folder F with children a, a 100 KiB file of another format, and b, a folder, leaves
	 * the queue as [F, a, b]: the clear empties it, F goes to the head and the children follow.
	 */
	public void postRequest(String request) {
		pauseFlag = false;
		if (queue == null || request == null 
				|| fileSystem.forceOffline)
			return;
		DirEntry entry = fileSystem.getItemInfo(request);
		if (entry != null && entry.type == FileType.FOLDER) {
			clearQueue();
		}
		if (entry != null) {
			entry.errorCount = 0;
		}
		queueLock.lock();
		// Removing first keeps a request from being queued twice; either branch then leaves it at
		// index 0.
		queue.remove(request);
		if (queue.size() > 0) {
			queue.add(0, request);
		} else {
			queue.add(request);
		}
		queueLock.unlock();
		// Set after the insert, so #3 finds the request at the head unless another worker has
		// taken it first.
		currentRequest = request;
		if (entry != null && entry.type == FileType.FOLDER) {
			fillQueueWithDirectory(entry);
		}
	}

	public DmFileSystem getFileSystem() {
		return fileSystem;
	}

	public void setFileSystem(DmFileSystem fileSystem) {
		this.fileSystem = fileSystem;
	}

	public List<Thread> getThreads() {
		return threads;
	}

	public void setThreads(List<Thread> threads) {
		this.threads = threads;
	}

	public Vector<String> getQueue() {
		return queue;
	}

	public void setQueue(Vector<String> queue) {
		this.queue = queue;
	}

	public int getErrorCounter() {
		return errorCounter;
	}

	public void setErrorCounter(int errorCounter) {
		this.errorCounter = errorCounter;
	}
}
