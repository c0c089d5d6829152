/*
 * Pairs a doctor's role record with a timestamp.
 */
package com.rallerix.doktergratis.models;

public class H2iDoctorStatus {

    public Long ts;
    public H2iUserRole role;
}
