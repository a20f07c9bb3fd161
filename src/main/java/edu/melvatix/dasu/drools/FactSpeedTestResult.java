/*
 * Holds the outcome of one speed test of a given TestType: when it ran, download and upload
 * speeds, whether encryption was used, a success flag and the last error text. Values are public
 * fields with getter and setter pairs over the same fields.
 */
package edu.melvatix.dasu.drools;

import edu.melvatix.dasu.measurement.TestType;

public class FactSpeedTestResult extends FactTestResult
{
	public long testTime;
	// latest test
	public int downloadSpeed = -1;
	public int uploadSpeed = -1;
	public boolean encryption = false;
	public boolean success = true;
	public String lastError;

	/**
	 * Leaves the speeds at -1, success true, testTime 0 and lastError null.
	 */
	public FactSpeedTestResult(TestType testType)
	{
		super(testType);
	}

	/**
	 * The error flag is stored inverted: hadError true gives success false.
	 */
	public FactSpeedTestResult(TestType testType, long testTime, int downloadSpeed, int uploadSpeed, boolean hadError,
			String lastError, boolean encryption)
	{
		super(testType);

		this.testTime = testTime;
		this.downloadSpeed = downloadSpeed;
		this.uploadSpeed = uploadSpeed;
		// Inverting here means callers pass an error flag while readers check isSuccess.
		this.success = !hadError;
		this.lastError = lastError;
		this.encryption = encryption;
	}

	public long getTestTime()
	{
		return testTime;
	}

	public int getDownloadSpeed()
	{
		return downloadSpeed;
	}

	public int getUploadSpeed()
	{
		return uploadSpeed;
	}

	public boolean isEncryption()
	{
		return encryption;
	}

	public boolean isSuccess()
	{
		return success;
	}

	public String getLastError()
	{
		return lastError;
	}

	public void setTestTime(long testTime)
	{
		this.testTime = testTime;
	}

	public void setDownloadSpeed(int downloadSpeed)
	{
		this.downloadSpeed = downloadSpeed;
	}

	public void setUploadSpeed(int uploadSpeed)
	{
		this.uploadSpeed = uploadSpeed;
	}

	public void setEncryption(boolean encryption)
	{
		this.encryption = encryption;
	}

	public void setSuccess(boolean success)
	{
		this.success = success;
	}

	public void setLastError(String lastError)
	{
		this.lastError = lastError;
	}
}
