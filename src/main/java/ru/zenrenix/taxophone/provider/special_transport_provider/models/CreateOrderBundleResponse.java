package ru.zenrenix.taxophone.provider.special_transport_provider.models;

/**
 * The server's answer to the request to create a bundle of special transport.
 */
public class CreateOrderBundleResponse {
}
