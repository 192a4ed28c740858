package com.company.product.api.transporter;

/**
 * Tells whether the work that keeps the transporter busy, besides its requests, is completed.
 */
public interface ActivityService {

    boolean isCompleted();
}
