/*
 * Declares an empty service class with no fields or methods.
 */
package com.branolia.services;

public class BackupService {
}
