package nz.co.aldazo.hms2.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The outcome of a task per user profile and message type: how many messages
 * succeeded and failed, and the messages to report. Results that were not
 * asked for by type are the "unknown" ones.
 */
public class ProcessSummary {

	/**
	 * The counts and messages of one profile and type.
	 */
	public static class Results {

		private int successCount;

		private int failureCount;

		private final List<String> messages = new ArrayList<String>();

		public int getSuccessCount() {
			return successCount;
		}

		public int getFailureCount() {
			return failureCount;
		}

		public String[] getMessages() {
			return messages.toArray(new String[messages.size()]);
		}
	}

	// profile -> type -> results, in the order they came
	private final Map<String, Map<String, Results>> results = new LinkedHashMap<String, Map<String, Results>>();

	private final Set<String> asked = new LinkedHashSet<String>();

	private final List<String> unknownTypes = new ArrayList<String>();

	private synchronized Results results(String profile, String type) {
		Map<String, Results> byType = results.get(profile);
		if (byType == null) {
			byType = new LinkedHashMap<String, Results>();
			results.put(profile, byType);
		}
		Results result = byType.get(type);
		if (result == null) {
			result = new Results();
			byType.put(type, result);
		}
		return result;
	}

	public synchronized void addSuccess(String profile, String type) {
		results(profile, type).successCount++;
	}

	public synchronized void addFailure(String profile, String type) {
		results(profile, type).failureCount++;
	}

	public synchronized void addMessage(String profile, String message) {
		addMessage(profile, "", message);
	}

	public synchronized void addMessage(String profile, String type, String message) {
		results(profile, type).messages.add(message);
	}

	/**
	 * The results of a profile and type, or null when there are none.
	 */
	public synchronized Results getResults(String profile, String type) {
		asked.add(profile + "\n" + type);
		Map<String, Results> byType = results.get(profile);
		return byType == null ? null : byType.get(type);
	}

	/**
	 * The results of the profile whose type was not asked for by
	 * {@link #getResults(String, String)}; {@link #getUnknownType(int)} gives
	 * their types.
	 */
	public synchronized List getUnknownResults(String profile) {
		List<Results> unknown = new ArrayList<Results>();
		unknownTypes.clear();
		Map<String, Results> byType = results.get(profile);
		if (byType != null) {
			for (Map.Entry<String, Results> entry : byType.entrySet()) {
				if (!asked.contains(profile + "\n" + entry.getKey())) {
					unknown.add(entry.getValue());
					unknownTypes.add(entry.getKey());
				}
			}
		}
		return unknown;
	}

	public synchronized String getUnknownType(int index) {
		return unknownTypes.get(index);
	}

	/**
	 * One line per profile and type: the numbers of messages that succeeded
	 * and failed.
	 */
	public synchronized String getResultTable() {
		StringBuilder table = new StringBuilder();
		for (Map.Entry<String, Map<String, Results>> profile : results.entrySet()) {
			for (Map.Entry<String, Results> type : profile.getValue().entrySet()) {
				Results result = type.getValue();
				if (result.successCount == 0 && result.failureCount == 0) {
					continue;
				}
				table.append("\n\t").append(profile.getKey()).append(' ').append(type.getKey()).append(": ")
					.append(result.successCount).append(" succeeded, ").append(result.failureCount).append(" failed");
			}
		}
		return table.toString();
	}

}
