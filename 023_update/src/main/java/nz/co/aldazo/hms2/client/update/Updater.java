/*
 * Applies downloaded update packages inside the client and can roll the last one back. update()
 * drains the updating queue shared with UpdateManager and runs processUpdate on each status
 * between a starting and a finished broadcast to the listeners; doUpdateImmediately does the same
 * for a single status. processUpdate checks the installed version and the file signatures, runs
 * the package's commands, and acknowledges every waiting status of the same type and version. It
 * then backs the status up to a file and records it in UpdateSummary. rollbackToLastUpdate reads
 * that backup file and undoes its commands in reverse order.
 */
package nz.co.aldazo.hms2.client.update;

import java.io.File;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import nz.co.aldazo.hms2.Environment;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.client.quantumAdmin.QuantumAdmin;
import nz.co.aldazo.hms2.client.update.command.Command;
import nz.co.aldazo.hms2.client.update.command.StartQuantumCommand;
import nz.co.aldazo.hms2.client.update.command.StopQuantumCommand;
import nz.co.aldazo.hms2.exception.UpdateException;
import nz.co.aldazo.hms2.startup.Launcher;

class Updater {

	// pending updates, dequeued by update()
	private UpdateStatusQueue updatingQueue;
	// when an UpdateStatus is done or has an error, the updater takes the
	// waiting statuses of the same type and version (with their mailboxes)
	// from this queue and sends them an acknowledgement
	private UpdateStatusQueue waitingQueue;

	/**
	 * Set once by the constructor; when false, update() returns at once and both queue fields stay
	 * null.
	 */
	private boolean launchedByLauncher;

	private List<UpdateListener> listeners;

	public Updater(List<UpdateListener> listeners) {
		this.listeners = listeners;
		launchedByLauncher = initQueues();
	}

	/**
	 * Returns true only when this class was loaded by a Launcher class loader, and only then
	 * points the queue fields at UpdateManager's static queues; otherwise it logs and leaves them
	 * null.
	 */
	private boolean initQueues() {
		ClassLoader classLoader = getClass().getClassLoader();
		if (!(classLoader instanceof Launcher)) {
			UpdateManager.errorLog.log(strings[0]);
			return false;
		}
		updatingQueue = UpdateManager.updatingQueue;
		waitingQueue = UpdateManager.waitingQueue;
		return true;
	}

	/**
	 * Throws UpdateException before any broadcast if the status is not marked for immediate
	 * update, so listeners hear nothing in that case. Unlike update(), it neither dequeues nor
	 * checks launchedByLauncher.
	 */
	protected void doUpdateImmediately(UpdateStatus updateStatus) {
		verifyUpdateImmediately(updateStatus);
		broadcastImmediateStarting();
		processUpdate(updateStatus);
		broadcastImmediateFinished(updateStatus);
	}

	private void verifyUpdateImmediately(UpdateStatus updateStatus) {
		if (!updateStatus.isUpdateImmediately()) {
			throw new UpdateException(strings[34]);
		}
	}

	/**
	 * Each listener gets its own event built with option 4, with update option 3 set on it.
	 */
	private void broadcastImmediateStarting() {
		boolean toggleFlag = UpdateStatus.toggleFlag;
		for (UpdateListener listener : listeners) {
			UpdateEvent event = createImmediateStartingEvent();
			event.setUpdateOption(3);
			listener.onUpdateStarting(event);
			if (toggleFlag) {
				break;
			}
		}
	}
	
	private void broadcastImmediateFinished(UpdateStatus updateStatus) {
		boolean toggleFlag = UpdateStatus.toggleFlag;
		for (UpdateListener listener : listeners) {
			UpdateEvent event = createImmediateFinishedEvent(updateStatus);
			event.setUpdateOption(3);
			listener.onUpdateFinished(event);
			if (toggleFlag) {
				break;
			}
		}
	}
	
	private UpdateEvent createImmediateStartingEvent() {
		return createEvent(4);
	}
	
	/**
	 * Chooses the finished event from the status left by processUpdate: a status still at 4 (below
	 * 6) gives option 5, while 6 or 8 give option 6.
	 */
	private UpdateEvent createImmediateFinishedEvent(UpdateStatus updateStatus) {
		if (updateStatus.getStatus() < 6) {
			return createEvent(5);
		} else {
			return createEvent(6);
		}
	}
	
	protected void update() {

		boolean toggleFlag = UpdateStatus.toggleFlag;

		if (launchedByLauncher) {

			// An empty queue returns before any listener is told that an update is starting.
			if (isQueueEmpty()) {
				return;
			}

			try {
				broadcastUpdateStarting();

				UpdateStatus current = null;// last UpdateStatus that was
											// executed with commands
				UpdateStatus next;
				boolean succeed = false;
				// Dequeues statuses by the client type string; null ends the loop.
				while ((next = updatingQueue
						.dequeue(strings[2])) != null) {

					current = next;
					processUpdate(next);

					// A status that stayed below 6 after processing sets succeed and ends the loop
					// unless UpdateStatus.toggleFlag is set.
					if (next.getStatus() < 6) {
						succeed = true;
						if (!toggleFlag) {
							break;
						}
					}

					// A status that reached 6 or 8 therefore lets the loop continue only while it
					// is marked immediate; clearing succeed makes the result event depend on
					// current's restart need.
					if (!next.isUpdateImmediately()) {
						// there is no more UpdateStatus that required immediately update, break here
						succeed = false;
						break;
					}
				}//while
	
				// current is the last status dequeued; createResultEvent reads it when succeed is
				// false.
				broadcastUpdateFinished(succeed, current);
			} catch (Exception ex) {
				UpdateManager.errorLog.log(
						strings[1], ex);
			}

		}// if
	}

	private void broadcastUpdateStarting() {
		boolean toggleFlag = UpdateStatus.toggleFlag;
		for (UpdateListener listener : listeners) {
			listener.onUpdateStarting(createImmediateStartingEvent());
			if (toggleFlag) {
				break;
			}
		}
	}
	
	private void broadcastUpdateFinished(boolean succeed,
			UpdateStatus current) {
		boolean toggleFlag = UpdateStatus.toggleFlag;
		for (UpdateListener listener : listeners) {
			listener.onUpdateFinished(createResultEvent(succeed,
							current));
			if (toggleFlag) {
				break;
			}
		}
	}
	
	/**
	 * Gives option 5 when succeed is set, otherwise option 8 when current needs a JVM restart,
	 * else option 6. Example: succeed false and a last status that requires a restart gives option
	 * 8.
	 */
	private UpdateEvent createResultEvent(
			boolean succeed,
			UpdateStatus current) {
		boolean toggleFlag = UpdateStatus.toggleFlag;
		if (succeed) {
			UpdateEvent event = createEvent(5);
			if (!toggleFlag) {
				return event;
			}
		}
		if (current.requireRestartJVM()) {
			UpdateEvent event = createEvent(8);
			if (!toggleFlag) {
				return event;
			}
		}
		return createEvent(6);
	}
	
	private UpdateEvent createEvent(int option) {
		return new UpdateEvent(this, option);
	}

	private boolean isQueueEmpty() {
		return updatingQueue.size() == 0;
	}

	private void processUpdate(UpdateStatus updateStatus) {

		boolean toggleFlag = UpdateStatus.toggleFlag;

		String type = updateStatus.getType();
		String version = updateStatus.getVersion();
		// commands only need to be undone when an exception occurs after
		// command execution has started; it is set back to false once all
		// commands have run.
		boolean needUndo = false;
		
		// after a completed update the UpdateStatus is serialized to this
		// file, so that the update can later be rolled back
		File backupFile = null;
		
		// Status 4 marks the start; on the failure path nothing in this method moves it off 4,
		// which is what the checks against 6 elsewhere rely on.
		updateStatus.setStatus(4);

		try {

			// check version of hms client
			if (strings[2].equals(type)) {
				// On a version mismatch verifyPreviousVersion throws, so the status is failed and
				// acknowledged through the catch block below.
				boolean pass = verifyPreviousVersion(updateStatus
						.getPreviousVersion());
				if (!pass) {
					updatingQueue.enqueue(updateStatus);
					
					return;
				}
			}
			
			// if update files is modified (e.g. damaged file transmitted), exception will be thrown.
			verifyDownloadedFiles(updateStatus.getUpdateFileUrlList(),
					updateStatus.getVersion());

			// clear and/or create upgrade backup directory
			File upgradeBackupDirectory = Environment
					.getUpdateBackupDirectory(type);

			// Taken before any command runs, so the serialization step after the try block has a
			// file whenever the status ends at 6 or 8.
			backupFile = Environment.getUpdateBackupFile(type);

			// The backup directory is emptied and recreated for every update, discarding backups
			// left by an earlier update of the same type.
			if (upgradeBackupDirectory.exists()) {
				UpdateUtils.delete(upgradeBackupDirectory);
			}

			upgradeBackupDirectory.mkdirs();

			updateStatus.loadCommands(
					Environment.getCommandFile(updateStatus.getVersion()),
					upgradeBackupDirectory);

			List<Command> commandList = updateStatus.getCommandToExecuteList();
			// From here on a failure must undo the commands already executed; failures during the
			// verification above leave nothing to undo.
			needUndo = true;
			
			// Iterating over an array copy lets each executed command be removed from commandList
			// without breaking the loop. The shrinking list is what undoCommands uses to find how
			// far execution got.
			Object[] commands = commandList.toArray();
			
			QuantumAdmin quantumAdmin = null;
			
			for (Object commndObj : commands) {
				Command command = (Command)commndObj;
				
				// A stop command gets a new QuantumAdmin and a later start command reuses that
				// same instance, so a start command placed before any stop receives null.
				if (command instanceof StopQuantumCommand) {
					quantumAdmin = new QuantumAdmin();
					((StopQuantumCommand) command).setQuantumAdmin(quantumAdmin);
				}
				
				if (command instanceof StartQuantumCommand) {
					((StartQuantumCommand) command).setQuantumAdmin(quantumAdmin);
				}

				command.execute();
				commandList.remove(command);

				if (toggleFlag) {
					break;
				}
			}//for

			// require restart JVM after update.
			if (updateStatus.requireRestartJVM()) {
				updateStatus.setStatus(8);
				if (toggleFlag) {
					updateStatus.setStatus(6);
				}
			} else {
				updateStatus.setStatus(6);
			}

			// Cleared before the cleanup steps, so a failure while logging, cleaning up or
			// acknowledging does not undo a package whose commands all ran.
			needUndo = false;
			
			UpdateManager.updateLog.log(strings[8]
					+ updateStatus.getType() + strings[22]
					+ updateStatus.getVersion() + strings[16]);

			File downloadingDirectory = FileUtils.getFixedPath(Environment
					.getDownloadingDirectory(updateStatus
							.getVersion()));
			// A directory that cannot be deleted is only logged; the update still counts as
			// applied.
			try {
				UpdateUtils.delete(downloadingDirectory);
			} catch (Exception e) {
				UpdateManager.errorLog.log(
						strings[18] + downloadingDirectory
								.getAbsolutePath() + strings[6],
						e);
			}

			// store the new version in the system profile
			if (strings[2].equalsIgnoreCase(type)) {
				// Records the new version under the profile key; a failed store is logged and does
				// not fail the update.
				SystemProfile.setProfileSetting(strings[23],
						version);
				try {
					SystemProfile.store();
				} catch (Exception e) {
					UpdateManager.updateLog.log(strings[5]
									+ version
									+ strings[10]);
					UpdateManager.errorLog.log(
							strings[11] + version
									+ strings[10],
							e);
				}
			}

			List<UpdateStatus> statusList = null;
			try {
				// Statuses from other requesters of the same type and version wait in this queue;
				// if taking them fails, the empty list still lets this status be acknowledged.
				statusList = waitingQueue.remove(type,
						version);
			} catch (Exception e1) {
				UpdateManager.errorLog.log(
						strings[7], e1);
				statusList = new LinkedList<UpdateStatus>();
			}
			statusList.add(updateStatus);

			// Each status is given this status's final value; an acknowledgement failure is logged
			// for that mailbox and the loop moves on to the next.
			for (UpdateStatus status : statusList) {
				status.setStatus(updateStatus.getStatus());

				try {
					Acknowledgement ack = UpdateUtils
							.createAcknowledgement(status);
					UpdateUtils.sendAcknowledgement(ack);
					UpdateManager.updateLog.log(strings[8]
									+ ack.getType()
									+ strings[22]
									+ status.getVersion()
									+ strings[17]
									+ status.getMailbox());
				} catch (Exception e) {
					UpdateManager.updateLog.log(strings[9]
									+ updateStatus.getType()
									+ strings[22]
									+ status.getVersion()
									+ strings[19]
									+ status.getMailbox());
					UpdateManager.errorLog.log(
							strings[14]
									+ updateStatus.getType()
									+ strings[22]
									+ status.getVersion()
									+ strings[19]
									+ status.getMailbox(),
							e);
				}

				if (toggleFlag) {
					break;
				}
			}//for
		} catch (Throwable th) {
			// Every Throwable, including Errors, ends here and is added to the status's errors
			// before the failure is logged.
			updateStatus.addError(th);
			UpdateManager.updateLog.log(strings[15]
					+ updateStatus.getType() + strings[22]
					+ updateStatus.getVersion() + "");
			UpdateManager.errorLog.log(
					strings[13] + updateStatus.getType()
							+ strings[22]
							+ updateStatus.getVersion() + "",
					th);

			// Undo runs only when the failure came after command execution started.
			if (needUndo) {
				undoCommands(updateStatus);
			}

			List<UpdateStatus> statusList = null;
			try {
				statusList = waitingQueue.remove(type, version);
			} catch (Exception e) {
				UpdateManager.errorLog.log(strings[7], e);
				statusList = new LinkedList<UpdateStatus>();
			}

			statusList.add(updateStatus);

			// Waiting statuses also receive this status's error list before their failure
			// acknowledgement is sent.
			for (UpdateStatus status : statusList) {
				status.setStatus(updateStatus.getStatus());
				status.setErrorList(updateStatus.getErrorList());
				try {
					Acknowledgement ack = UpdateUtils
							.createAcknowledgement(status);
					UpdateUtils.sendAcknowledgement(ack);
					UpdateManager.updateLog.log(strings[24]
							+ updateStatus.getType() + strings[22]
							+ status.getVersion() + strings[17]
							+ status.getMailbox());
				} catch (Exception e) {
					UpdateManager.updateLog.log(strings[21]
									+ updateStatus.getType()
									+ strings[22] + status.getVersion()
									+ strings[19]
									+ status.getMailbox());
					UpdateManager.errorLog.log(
							strings[20] + updateStatus.getType()
									+ strings[22] + status.getVersion()
									+ strings[19]
									+ status.getMailbox(),
							e);
				}// catch
				if (toggleFlag) {
					break;
				}
			}//for
		}//catch
		
		// Only statuses at 6, or 8 when a restart is needed, are serialized for
		// rollbackToLastUpdate to read later. A failed write is logged without the exception.
		if ((updateStatus.getStatus() == 6) || (updateStatus.getStatus() == 8)) {
			try {
				FileUtils.serialize(updateStatus, backupFile);
			} catch (Exception e) {
				UpdateManager.errorLog.log(strings[12]
						+ backupFile.getAbsolutePath());
			}//catch
			
		}//if
		
		// An entry already recorded for this version only has its status overwritten; otherwise
		// this status is added to the summary.
		UpdateStatus sameVersionUpdateStatus = UpdateSummary.getUpdateStatus(version);
		
		if (sameVersionUpdateStatus != null) {
			sameVersionUpdateStatus.setStatus(updateStatus.getStatus());
			if (!toggleFlag) {
				return;
			}
		}
		
		UpdateSummary.add(updateStatus);
	}

	/**
	 * Each URL maps to a file in the version's downloading directory. A missing file, or a
	 * signature that fails UpdateUtils.verify, throws UpdateException, which processUpdate turns
	 * into a failed status before any command runs. An empty list passes.
	 */
	private void verifyDownloadedFiles(List<URL> updateFileURLList, String version) {

		boolean toggleFlag = UpdateStatus.toggleFlag;

		String downloadingDirectoryPath = Environment
				.getDownloadingDirectory(version);

		for (URL url : updateFileURLList) {
			File file = FileUtils.getFixedPath(
					downloadingDirectoryPath, UpdateUtils.URLToFile(url));
			
			if (!file.exists()) {
				throw new UpdateException(strings[31] +
						file.getName() + strings[33] + file.getAbsolutePath() + strings[30]);
			}

			byte[] receivedBytes = readDownloadedBytes(file, version);

			boolean pass = UpdateUtils.verify(file, receivedBytes);
			if (!pass) {
				throw new UpdateException(
						strings[32] + file.getName());
			}
			if (toggleFlag) {
				break;
			}
		}
	}

	/**
	 * Passes when UpdateUtils.compareHMSVersion gives zero or less for the required previous
	 * version against the installed profile version; a greater required version throws instead of
	 * returning false.
	 */
	private boolean verifyPreviousVersion(String previousVersion) {
		String version = SystemProfile
				.getProfileSetting(strings[23]);
		
		int compare = UpdateUtils.compareHMSVersion(previousVersion, version);
		if (compare <= 0) {
			return true;
		} else {
			throw new UpdateException(strings[27] + version
					+ strings[25] + previousVersion
					+ strings[26]);
		}
	}

	/**
	 * The signature sits beside the file under the same name plus the signature suffix; a read
	 * failure becomes an UpdateException naming the file.
	 */
	private byte[] readDownloadedBytes(File file, String version) {
		String downloadingDirectoryPath = Environment
				.getDownloadingDirectory(version);

		File file_d = FileUtils.getFixedPath(
				downloadingDirectoryPath, file.getName() + strings[3]);

		try {
			return FileUtils.read(file_d);
		} catch (Exception ex) {
			throw new UpdateException(strings[4] + file.getName(),
					ex);
		}
	}

	/**
	 * Undoes in reverse order, starting from the last command whose execute() returned. Example:
	 * with five loaded commands where the third threw, three remain to execute, so the index is 5
	 * - 3 - 1 = 1 and commands 1 then 0 are undone. Undo failures are logged and added to the
	 * status's errors, and the loop continues.
	 */
	private void undoCommands(UpdateStatus updateStatus) {

		boolean toggleFlag = UpdateStatus.toggleFlag;

		List<Command> commandToExecuteList = updateStatus
				.getCommandToExecuteList();
		List<Command> commandList = updateStatus.getCommandList();
		
		int lastExecutedCommandIndex = commandList.size() - commandToExecuteList.size() - 1;
		
		for (int index = lastExecutedCommandIndex;index>=0;index--) {
			Command command = (Command)commandList.get(index);
			
			try {
				command.undo();
			} catch (Throwable th) {
				UpdateManager.updateLog.log(
						strings[29] + command.getCommandLine());
				UpdateManager.errorLog.log(
						strings[28] + command.getCommandLine(), th);
				updateStatus.addError(th);
			}//catch

			if (toggleFlag) {
				break;
			}
		}
	}
	
	/**
	 * Works only from the backup file that processUpdate wrote for this package name; a missing or
	 * unreadable file is logged and the method returns without changes. When the stored to-execute
	 * list comes back empty, undoCommands walks every command from last to first.
	 */
	protected void rollbackToLastUpdate(String packname) {
		File previousBackupFile = Environment.getUpdateBackupFile(packname);
		if (!previousBackupFile.exists()) {
			UpdateManager.errorLog.log(strings
					[36]);
			return;
		}
		
		UpdateStatus lastlySucceededUpdateStatus = null;
		try {
			lastlySucceededUpdateStatus = (UpdateStatus)FileUtils.deserialize(previousBackupFile);
		} catch (Exception e) {
			UpdateManager.errorLog.log(strings
					[38] + previousBackupFile.getAbsolutePath() + strings[39], e);
		}
		
		if (lastlySucceededUpdateStatus == null) {
			return;
		}
		
		// no rollback when the profile already holds the previous version
		if ((strings[2].equalsIgnoreCase(packname)) && (SystemProfile.getProfileSetting(strings[23]).equalsIgnoreCase(lastlySucceededUpdateStatus.getPreviousVersion()))) {
			UpdateManager.errorLog.log(strings[42]);
			return;
		}
		
		lastlySucceededUpdateStatus.resetErrorList();// only errors happening during the rollback are collected
		
		undoCommands(lastlySucceededUpdateStatus);
		
		// Success here is judged only by the errors collected during the undo above.
		if (lastlySucceededUpdateStatus.getErrorList().size() == 0) {
			UpdateManager.updateLog.log(strings
					[37]+ packname + strings[22] + lastlySucceededUpdateStatus.getPreviousVersion() + strings[43]);
			if (UpdateStatus.toggleFlag) {
				UpdateManager.updateLog.log(strings
						[37]+ packname + strings[22] + lastlySucceededUpdateStatus.getPreviousVersion() + strings[41]);
			}
		} else {
			UpdateManager.updateLog.log(strings
					[37]+ packname + strings[22] + lastlySucceededUpdateStatus.getPreviousVersion() + strings[41]);
		}
		
		// For the client package the profile version is set back to the version that preceded the
		// update, even when some undo steps failed.
		if (strings[2].equalsIgnoreCase(packname)) {
			SystemProfile.setProfileSetting(strings[23], lastlySucceededUpdateStatus.getPreviousVersion());
			try {
				SystemProfile.store();
			} catch (Exception e) {
				UpdateManager.errorLog.log(strings
						[35], e);
			}
		}
		
		// Marks the rolled-back version with status 7 in the summary and stores it; a failed store
		// is only logged.
		UpdateSummary.update(lastlySucceededUpdateStatus.getVersion(), 7);
		
		try {
			UpdateSummary.store();
		} catch (Exception e) {
			UpdateManager.errorLog.log(strings
					[40], e);
		}
		
	}
	
	/**
	 * Index 2 serves as the client package type and queue key, 3 as the signature file suffix, and
	 * 23 as the profile key for the installed version.
	 */
	private static final String[] strings;

	// the message texts
	static {
		strings = new String[] {
				"The updater was not started by the Launcher: updates are not applied here",
				"The update failed",
				"HMS",
				".sig",
				"Could not read the signature of ",
				"Could not store version ",
				" could not be deleted",
				"Could not take the waiting updates from their queue",
				"Update ",
				"Could not acknowledge update ",
				" in the system profile",
				"Could not store version ",
				"Could not back up the update status to ",
				"The update failed: ",
				"Could not acknowledge update ",
				"The update failed: ",
				" applied",
				" acknowledged for ",
				"The downloading directory ",
				" for ",
				"Could not acknowledge the failed update ",
				"Could not acknowledge the failed update ",
				" ",
				"product.version",
				"Failure acknowledged of update ",
				" is older than the version ",
				" that the update needs",
				"The installed version ",
				"Could not undo ",
				"Could not undo ",
				"",
				"The update file ",
				"The signature does not match the update file ",
				" was not found at ",
				"The update is not to be applied immediately",
				"Could not store the system profile",
				"There is no update to roll back",
				"Rollback of update ",
				"Could not read the update backup ",
				"",
				"Could not store the update summary",
				" failed",
				"The previous version is installed already",
				" succeeded" };
	}

}
