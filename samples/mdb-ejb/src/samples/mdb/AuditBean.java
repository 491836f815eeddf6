package samples.mdb;

/**
 * The sample bean as AuditBean: a class of its own, as the container pools a bean's instances by
 * class.
 */
public class AuditBean extends TaskBean
{
}
