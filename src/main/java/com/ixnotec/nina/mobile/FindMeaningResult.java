package com.ixnotec.nina.mobile;

/**
 * The meaning the server found in a speech turn, as the JSON it sent.
 */
public class FindMeaningResult {
}
