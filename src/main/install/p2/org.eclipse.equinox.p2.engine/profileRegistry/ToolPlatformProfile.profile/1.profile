<?xml version='1.0' encoding='UTF-8'?>
<?profile version='1.0.0'?>
<profile id='ToolPlatformProfile' timestamp='1'>
  <properties size='3'>
    <property name='org.eclipse.equinox.p2.installFolder' value='.'/>
    <property name='org.eclipse.equinox.p2.cache' value='.'/>
    <property name='org.eclipse.equinox.p2.roaming' value='true'/>
  </properties>
</profile>
