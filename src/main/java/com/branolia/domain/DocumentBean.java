package com.branolia.domain;

/**
 * A document as the services hand it on.
 */
public class DocumentBean {
}
