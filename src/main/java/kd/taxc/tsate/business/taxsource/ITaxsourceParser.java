/*
 * Gives one provider tax source as the values of a tsate_taxsource_download row.
 * TaxsourceBusiness.saveTaxsourceDyns copies each getter into the field of the same name. It uses
 * org, tax type, source type and source number to find an existing row to update.
 */
package kd.taxc.tsate.business.taxsource;

import java.util.Date;

/**
 * One tax source as the provider delivered it, in the values the download row stores.
 */
public interface ITaxsourceParser {

    Long getOrg();

    /** download batch (the task record id) */
    String getXzpc();

    String getMainTaxOffice();

    Long getTaxType();

    Long getTaxSourceType();

    String getTaxSourceNumber();

    String getTaxSourceName();

    Date getTakeDate();

    Date getEndDate();

    String getKdTaxSourceNumber();

    String getSyzt();

    /** rendered message of the source */
    String getBwTag();

    /** raw provider data of the source */
    String getOriginBwTag();
}
