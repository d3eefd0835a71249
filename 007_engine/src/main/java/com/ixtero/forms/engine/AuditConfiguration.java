package com.ixtero.forms.engine;

public class AuditConfiguration
{
    private final String auditDatasource; 
    private final boolean submissionContent;
    
    public AuditConfiguration(String auditDatasource, boolean submissionContent)
    {
        super();
        this.auditDatasource = auditDatasource;
        this.submissionContent = submissionContent;
    }
    public String getAuditDatasource()
    {
        return auditDatasource;
    }
    public boolean isSubmissionContent()
    {
        return submissionContent;
    }
}
