package com.company.util.resources;

/**
 * The resources that the transporter shares with a message handler that produces responses of
 * the given type.
 */
public interface SharedResourcesProducer<Response> {
}
