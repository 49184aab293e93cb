/*
 * Stand-in for Google Plus people (sign-in and game servers are not rebuilt here): the player is
 * the device's first Google account, the people visible to the player are the other accounts.
 */
package com.google.android.gms.plus;

import android.accounts.Account;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;
import java.util.List;

public class People {

	public interface LoadPeopleResult extends Result {
		PersonBuffer getPersonBuffer();
	}

	public Person getCurrentPerson(GoogleApiClient client) {
		List<Person> people = people(client);
		return people.isEmpty() ? null : people.get(0);
	}

	/** "me" is the player; any other id one of the people on the device. */
	public PendingResult<LoadPeopleResult> load(GoogleApiClient client, String personId) {
		List<Person> people = people(client);
		List<Person> found = new ArrayList<Person>();
		for (int i = 0; i < people.size(); i++) {
			if ((i == 0 && "me".equals(personId)) || people.get(i).getId().equals(personId)) {
				found.add(people.get(i));
			}
		}
		return result(client.getStatus(), found);
	}

	/** All visible people come in one page, so pageToken is not needed. */
	public PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient client, String pageToken) {
		List<Person> people = people(client);
		return result(client.getStatus(), people.isEmpty() ? people : people.subList(1, people.size()));
	}

	private static List<Person> people(GoogleApiClient client) {
		List<Person> people = new ArrayList<Person>();
		if (client.isConnected()) {
			for (Account account : client.getAccounts()) {
				people.add(Person.of(client.getContext(), account));
			}
		}
		return people;
	}

	private static PendingResult<LoadPeopleResult> result(final Status status, List<Person> people) {
		final PersonBuffer buffer = status.isSuccess() ? new PersonBuffer(people) : null;
		return new PendingResult<LoadPeopleResult>(new LoadPeopleResult() {
			@Override
			public Status getStatus() {
				return status;
			}

			@Override
			public PersonBuffer getPersonBuffer() {
				return buffer;
			}
		});
	}
}
