/*
 * Wraps a Status together with optional data and an optional message. Each Companion factory fixes
 * one status, and only error supplies a message, so getMessage returns null for every other
 * status.
 */
package com.meltalio.birdsoundsringtonesfree.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class Resource<T> {

	public static final Companion Companion = new Companion();

	/**
	 * The factories are generic per call, so one shared Companion builds a Resource of any T;
	 * PlayerViewModel passes track ids as the data.
	 */
	public static final class Companion {
	    private Companion() {
        }

		public <T> Resource<T> success(T data) {
			return new Resource<T>(Status.SUCCESS, data, null);
		}

		public <T> Resource<T> error(String msg, T data) {
			return new Resource<T>(Status.ERROR, data, msg);
		}

		public <T> Resource<T> loading(T data) {
			return new Resource<T>(Status.LOADING, data, null);
		}

		public <T> Resource<T> playing(T data) {
			return new Resource<T>(Status.PLAYING, data, null);
		}

		public <T> Resource<T> completed(T data) {
			return new Resource<T>(Status.COMPLETED, data, null);
		}

	}

	/**
	 * status must not be null; data and message may be.
	 */
	public Resource(@NonNull Status status, @Nullable T data, @Nullable String message) {
		this.status = status;
		this.data = data;
		this.message = message;
	}

	@NonNull
	public final Status getStatus() {
		return this.status;
	}

	@Nullable
	public final T getData() {
		return this.data;
	}

	@Nullable
	public final String getMessage() {
		return this.message;
	}

	@NonNull
	private Status status;
	@Nullable
	private T data;
	@Nullable
	private String message;

	/**
	 * Includes PLAYING and COMPLETED for player state updates
	 */
	public enum Status {
		SUCCESS,
		ERROR,
		LOADING,
		PLAYING,
		COMPLETED;
	}

}
