<?xml version='1.0' encoding='UTF-8'?>
<?profile version='1.0.0'?>
<profile id='ToolPlatformProfile' timestamp='1'>
  <properties size='3'>
    <property name='org.eclipse.equinox.p2.installFolder' value='.'/>
    <property name='org.eclipse.equinox.p2.cache' value='.'/>
    <property name='org.eclipse.equinox.p2.roaming' value='true'/>
  </properties>
  <units size='2'>
    <unit id='com.quanenix.burn.feature.feature.group' version='5.6.12'>
      <properties size='10'>
        <property name='org.eclipse.equinox.p2.name' value='BurnTool'/>
        <property name='org.eclipse.equinox.p2.provider' value='Quanenix'/>
        <property name='org.eclipse.equinox.p2.type.group' value='true'/>
        <property name='HiTool' value='true'/>
        <property name='tool.name' value='BurnTool'/>
        <property name='tool.plugins' value='com.quanenix.burn'/>
        <property name='build.id' value='BurnTool'/>
        <property name='build.ver' value='5.6.12'/>
        <property name='build.time' value='20261201'/>
        <property name='Chips' value='1#BurnTool#type=DemoNand;2#BurnTool#type=DemoEmmc;3#BurnTool#type=DemoCommon;5#BurnTool#type=DemoUsb'/>
      </properties>
      <provides size='1'>
        <provided namespace='org.eclipse.equinox.p2.iu' name='com.quanenix.burn.feature.feature.group' version='5.6.12'/>
      </provides>
      <requires size='1'>
        <required namespace='org.eclipse.equinox.p2.iu' name='com.quanenix.burn' range='[5.6.12,5.6.12]'/>
      </requires>
      <touchpoint id='null' version='0.0.0'/>
    </unit>
    <unit id='com.quanenix.burn' version='5.6.12'>
      <provides size='2'>
        <provided namespace='org.eclipse.equinox.p2.iu' name='com.quanenix.burn' version='5.6.12'/>
        <provided namespace='osgi.bundle' name='com.quanenix.burn' version='5.6.12'/>
      </provides>
      <artifacts size='1'>
        <artifact classifier='osgi.bundle' id='com.quanenix.burn' version='5.6.12'/>
      </artifacts>
      <touchpoint id='org.eclipse.equinox.p2.osgi' version='1.0.0'/>
    </unit>
  </units>
  <iusProperties size='1'>
    <iuProperties id='com.quanenix.burn.feature.feature.group' version='5.6.12'>
      <properties size='2'>
        <property name='org.eclipse.equinox.p2.internal.inclusion.rules' value='STRICT'/>
        <property name='org.eclipse.equinox.p2.type.root' value='true'/>
      </properties>
    </iuProperties>
  </iusProperties>
</profile>
